package com.fendario.hawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Address;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.ServerWebsite;
import com.fendario.hawk.application.AppWebView;
import com.fendario.hawk.application.AppWebViewTest;
import com.fendario.hawk.download.DownloadService;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptinterfaceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AppWebView> controller;
    private AppWebView activity;
    private WebView web;
    private JavaScriptinterface js;

    @Before
    public void setUp() {
        AccessSSOKeeper.init(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        Intent intent = new Intent(app, AppWebView.class).putExtra("webUrl", "http://127.0.0.1:1/app");
        controller = Robolectric.buildActivity(AppWebView.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.bridgeWebView);
        js = (JavaScriptinterface) shadowOf(web).getJavascriptInterface("android");
    }

    private int fullScreenFlag() {
        return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    @Test
    public void showFullScreenTogglesWithoutRestartingThePage() {
        js.showFullScreen();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, fullScreenFlag());
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(land); // the phone turns as asked
        assertSame(activity, controller.get());
        js.showFullScreen();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, fullScreenFlag());
    }

    @Test
    public void choiceSchooleServerStoresTheServersAndOpensLogin() {
        js.choiceSchooleServer("http://a#http://b");
        assertEquals("http://a", ServerWebsite.getCustomServerWebsite(app));
        assertEquals(Arrays.asList("http://a", "http://b"), ServerWebsite.getCustomServerWebsiteList(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void currentLocationCallsAddressSetEscaped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "O'Brien\\路");
        address.setFeatureName("1号");
        AppWebViewTest.placePhone(app, address);
        js.getCurrentLocation();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:addressSet('O\\'Brien\\\\路1号','113.9','22.5')", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void scanCloseAndLoginOut() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        js.qrcodeSignIn();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName() + " 333", scan.intent.getComponent().getClassName() + " " + scan.requestCode);
        js.myAppLication();
        assertTrue(activity.isFinishing());

        AppWebView other = Robolectric.buildActivity(AppWebView.class, activity.getIntent()).setup().get();
        AccessSSOKeeper.writeLocalFileInfo(app, "isLogin", "true");
        AccessSSOKeeper.writeLocalFileInfo(app, "userKey", "u1");
        ((JavaScriptinterface) shadowOf((WebView) other.findViewById(R.id.bridgeWebView)).getJavascriptInterface("android")).loginOut();
        assertEquals("", AccessSSOKeeper.readLocalFileInfo(app, "isLogin") + AccessSSOKeeper.readLocalFileInfo(app, "userKey"));
        assertEquals(LoginActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        assertTrue(other.isFinishing());
    }
}
