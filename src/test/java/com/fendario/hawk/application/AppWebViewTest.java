package com.fendario.hawk.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.ServerWebsite;
import com.fendario.hawk.LoginActivity;
import com.fendario.hawk.R;
import com.fendario.hawk.download.DownloadService;
import com.fendario.hawk.live.PullPlayerActivity;
import com.fendario.hawk.live.PushFlowActivity;
import com.fendario.hawk.wxapi.WXEntryActivity;
import com.fendario.testing.Servers;
import com.fendario.util.customWidget.BannerWidget;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.map.geolocation.TencentLocationManager;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppWebViewTest {
    private static final String NONE = "javascript:YYBridge._onResponse('c1',null)";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AccessSSOKeeper.init(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
    }

    private AppWebView open() {
        Intent intent = new Intent(app, AppWebView.class).putExtra("webUrl", "http://127.0.0.1:1/app");
        return Robolectric.buildActivity(AppWebView.class, intent).setup().get();
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.bridgeWebView);
    }

    // the page calls a bridge handler; returns what the app then loaded into the page
    private static String call(Activity a, String handler, String data) throws Exception {
        WebView w = web(a);
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w,
                "yy://" + handler + "?callbackId=c1&data=" + URLEncoder.encode(data, "UTF-8")));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(w).getLastLoadedUrl();
    }

    private static String started(Activity a) {
        return shadowOf(a).peekNextStartedActivity().getComponent().getClassName();
    }

    public static void placePhone(Application app, Address address) throws Exception {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Field f = TencentLocationManager.class.getDeclaredField("geocoder");
        f.setAccessible(true);
        shadowOf((Geocoder) f.get(TencentLocationManager.getInstance(app))).setFromLocation(Collections.singletonList(address));
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(22.5);
        loc.setLongitude(113.9);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);
    }

    @Test
    public void loginOpensTheWebAppWithItsCookies() throws Exception {
        String base = Servers.startSuite();
        ServerWebsite.setCustomServerWebsite(app, base);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_user_name)).setText("teacher");
        ((EditText) login.findViewById(R.id.et_psw)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        Servers.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        AppWebView a = Robolectric.buildActivity(AppWebView.class, shadowOf(login).getNextStartedActivity()).setup().get();
        String url = base + "/app/index.do?native=true&userKey=u1";
        assertEquals(url, shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(url).startsWith("SESSION="));
        shadowOf(web(a)).getWebChromeClient().onReceivedTitle(web(a), "我的作业");
        assertEquals("我的作业", ((BannerWidget) a.findViewById(R.id.bannerId)).getBannerTitle().getText().toString());
        Servers.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // the version check's reply
    }

    @Test
    public void bridgeHandlersAnswerAndOpenScreens() throws Exception {
        AppWebView a = open();
        String apis = call(a, "apis", "");
        assertTrue(apis, apis.contains("{\"deprecated\":true,\"name\":\"appLogout\",\"replacement\":\"app_logout\"}"));
        assertEquals("javascript:YYBridge._onResponse('c1','2.8.1')", call(a, "app_version", ""));
        assertEquals(NONE, call(a, "no_such_api", ""));
        call(a, "app_changeStatusBarBackgroundColor", "#ff0000");
        assertEquals(Color.RED, a.getWindow().getStatusBarColor());
        call(a, "app_changeStatusBarBackgroundColor", "not-a-colour"); // counted, not thrown
        assertEquals(Color.RED, a.getWindow().getStatusBarColor());

        call(a, "app_openWebView", "http://x/page");
        assertEquals("http://x/page", shadowOf(a).getNextStartedActivity().getStringExtra("browserUrl"));
        call(a, "suite_downloads", "http://x/f.pdf");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://x/f.pdf", view.getAction() + " " + view.getDataString());
        String live = "{\"liveUrl\":\"rtmp://h/l\",\"chatroom\":\"room1\"";
        call(a, "app_livePlay", live + "}");
        assertEquals(PullPlayerActivity.class.getName(), started(a));
        assertEquals("room1", shadowOf(a).getNextStartedActivity().getStringExtra("chatroom"));
        call(a, "app_live", live + ",\"liveType\":1}");
        assertEquals(PullPlayerActivity.class.getName(), started(a));
        shadowOf(a).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        call(a, "app_live", live + "}");
        assertEquals(PushFlowActivity.class.getName(), started(a));
        assertEquals("rtmp://h/l", shadowOf(a).getNextStartedActivity().getStringExtra("liveUrl"));
    }

    @Test
    public void shareLinkGoesToWeChat() throws Exception {
        AppWebView a = open();
        call(a, "app_shareLink", "{\"url\":\"http://x/s\",\"title\":\"t\",\"description\":\"d\",\"scene\":1}");
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals("http://x/s", share.getStringExtra("url"));
        Activity wx = Robolectric.buildActivity(WXEntryActivity.class, share).setup().get();
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(wx.isFinishing());
    }

    @Test
    public void backKeyFollowsTheBackSwitch() throws Exception {
        AppWebView a = open();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        call(a, "android_enableBack", "");
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("javascript:YYBridge._handle('goBack','native_1','')", shadowOf(web(a)).getLastLoadedUrl());
        call(a, "android_disableBack", "");
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back); // only once: a second press exits the process
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void bothLogoutNamesClearTheLogin() throws Exception {
        for (String name : new String[]{"appLogout", "app_logout"}) {
            AccessSSOKeeper.writeLocalFileInfo(app, "isLogin", "true");
            AccessSSOKeeper.writeLocalFileInfo(app, "userKey", "u1");
            AppWebView a = open();
            call(a, name, "");
            assertEquals("", AccessSSOKeeper.readLocalFileInfo(app, "isLogin") + AccessSSOKeeper.readLocalFileInfo(app, "userKey"));
            assertEquals(LoginActivity.class.getName(), started(a));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void newWindowsAndDownloadsOpenTheBrowser() throws Exception {
        AppWebView a = open();
        WebView w = web(a);
        WebView.WebViewTransport transport = w.new WebViewTransport();
        assertTrue(shadowOf(w).getWebChromeClient().onCreateWindow(w, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView child = transport.getWebView();
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse("http://x/new"));
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, request));
        BrowserWebViewActivity b = Robolectric.buildActivity(BrowserWebViewActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("http://x/new", shadowOf((WebView) b.findViewById(R.id.browserWebView)).getLastLoadedUrl());
        ((BannerWidget) b.findViewById(R.id.bannerId)).getImageId().performClick();
        assertTrue(b.isFinishing());

        shadowOf(w).getDownloadListener().onDownloadStart("http://x/a.zip", "ua", "", "application/zip", 3);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://x/a.zip", view.getAction() + " " + view.getDataString());
    }

    @Test
    public void connectionErrorShowsTheErrorPageWithReload() throws Exception {
        AppWebView a = open();
        WebView w = web(a);
        ViewGroup parent = (ViewGroup) w.getParent();
        WebViewClient client = shadowOf(w).getWebViewClient();
        client.onReceivedError(w, WebViewClient.ERROR_BAD_URL, "bad", "http://x/bad");
        assertEquals(w, parent.getChildAt(0));
        client.onReceivedError(w, WebViewClient.ERROR_CONNECT, "refused", "http://x/failed");
        assertEquals("about:blank", shadowOf(w).getLastLoadedUrl());
        assertEquals("加载失败，请检查网络", ShadowToast.getTextOfLatestToast());
        assertNull(w.getParent());
        parent.findViewById(R.id.tv_reload).performClick();
        assertEquals("http://x/failed", shadowOf(w).getLastLoadedUrl());
        client.onPageStarted(w, "http://x/failed", null);
        assertEquals(w, parent.getChildAt(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrScanAnswersTheScannedText() throws Exception {
        File png = File.createTempFile("qrcode", ".png");
        MatrixToImageWriter.writeToPath(new QRCodeWriter().encode("sign:42", BarcodeFormat.QR_CODE, 200, 200), "PNG", png.toPath());
        AppWebView a = open();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        try {
            for (String image : new String[]{png.getPath(), ""}) { // a QR picture, then none
                System.setProperty("capture.image", image);
                call(a, "app_qrCodeScan", "");
                ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
                assertEquals(AppWebView.RESULT_CODE, scan.requestCode);
                CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
                shadowOf(a).receiveResult(scan.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
                if (!image.isEmpty()) {
                    assertEquals("javascript:YYBridge._onResponse('c1','sign:42')", shadowOf(web(a)).getLastLoadedUrl());
                }
            }
        } finally {
            System.clearProperty("capture.image");
        }
        assertEquals("解析二维码失败,请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationAnswersJsonOrNullWhenRefused() throws Exception {
        AppWebView a = open();
        call(a, "app_getLocation", "");
        a.onRequestPermissionsResult(11, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(NONE, shadowOf(web(a)).getLastLoadedUrl());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(false);
        call(a, "app_getLocation", "");
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null); // still off
        assertEquals(NONE, shadowOf(web(a)).getLastLoadedUrl());

        shadowOf(lm).setLocationEnabled(true);
        Address address = new Address(Locale.CHINA);
        address.setLocality("深圳市");
        address.setAddressLine(0, "科技园");
        placePhone(app, address);
        assertEquals("javascript:YYBridge._onResponse('c1','{\"city\":\"深圳市\",\"fullDesc\":\"科技园\","
                + "\"latitude\":22.5,\"longitude\":113.9,\"shortDesc\":\"深圳市\"}')", call(a, "app_getLocation", ""));
    }
}
