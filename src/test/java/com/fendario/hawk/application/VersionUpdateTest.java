package com.fendario.hawk.application;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.ServerWebsite;
import com.fendario.hawk.R;
import com.fendario.hawk.download.DownloadService;
import com.fendario.testing.Servers;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class VersionUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AccessSSOKeeper.init(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the web app and waits until the version check on opening has been answered. */
    private AppWebView open(String base) throws Exception {
        ServerWebsite.setCustomServerWebsite(app, base);
        Intent intent = new Intent(app, AppWebView.class).putExtra("webUrl", base + "/app/index.do");
        AppWebView activity = Robolectric.buildActivity(AppWebView.class, intent).setup().get();
        Field answered = AppWebView.class.getDeclaredField("serverVersion"); // set by VersionHandler
        answered.setAccessible(true);
        Servers.waitFor(() -> {
            try {
                return answered.get(activity) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return activity;
    }

    private static void checkByHand(AppWebView activity) {
        WebView webView = activity.findViewById(R.id.bridgeWebView);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "yy://app_checkVersion?callbackId=1");
    }

    private static String buttons(AlertDialog dialog) {
        return dialog.getButton(BUTTON_POSITIVE).getText() + "/" + dialog.getButton(BUTTON_NEGATIVE).getText()
                + (dialog.getButton(BUTTON_NEUTRAL).getVisibility() == View.VISIBLE ? "/" + dialog.getButton(BUTTON_NEUTRAL).getText() : "");
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        open(Servers.startSuite());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());
        assertEquals("立即更新/稍后提醒/忽略此版本", buttons(dialog));
        dialog.getButton(BUTTON_POSITIVE).performClick();

        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Servers.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.fendario.hawk.fileProvider/apk/androidSuitePlusV2.9.0.apk", install.getData().toString());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/androidSuitePlusV2.9.0.apk")),
                Files.readAllBytes(new File(app.getExternalFilesDir(""), "androidSuitePlusV2.9.0.apk").toPath()));
    }

    @Test
    public void ignoredVersionIsOfferedOnlyByHand() throws Exception {
        String base = Servers.startSuite();
        open(base);
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.9.0", AccessSSOKeeper.readLocalFileInfo(app, "ignoredVersion"));
        assertEquals("当前升级版本已忽略！", ShadowToast.getTextOfLatestToast());

        AppWebView again = open(base);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        checkByHand(again);
        Servers.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals("版本更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void sameVersionCheckedByHandIsUpToDate() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.9.0";
        AppWebView activity = open(Servers.startSuite());
        assertNull(ShadowToast.getTextOfLatestToast());
        checkByHand(activity);
        Servers.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void forcedUpdateCannotBeIgnoredAndAFailedDownloadSaysSo() throws Exception {
        // A server offering a forced update whose file it doesn't have.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] reply = ("{\"systemError\":\"1\",\"serverVersion\":\"3.0.0\",\"isForceUpdate\":true,"
                + "\"updateAddress\":\"" + base + "/files/androidSuitePlusV3.0.0.apk\"}").getBytes("UTF-8");
        server.createContext("/appLogin/checkVersion.do", ex -> {
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        try {
            open(base);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("强制升级", shadowOf(dialog).getTitle().toString());
            assertEquals("发现新的版本，是否升级？", shadowOf(dialog).getMessage().toString());
            assertEquals("立即更新/退出程序", buttons(dialog));
            assertFalse(shadowOf(dialog).isCancelable());
            // 退出程序 calls System.exit: stop short of it and update instead.
            dialog.getButton(BUTTON_POSITIVE).performClick();
            Servers.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
            assertFalse(new File(app.getExternalFilesDir(""), "androidSuitePlusV3.0.0.apk").exists());
        } finally {
            server.stop(0);
        }
    }
}
