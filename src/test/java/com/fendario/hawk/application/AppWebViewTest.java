package com.fendario.hawk.application;

import static android.Manifest.permission.*;
import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.EditText;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.ServerWebsite;
import com.fendario.hawk.*;
import com.fendario.hawk.download.DownloadService;
import com.fendario.hawk.wxapi.WXEntryActivity;
import com.fendario.testing.Servers;
import com.fendario.util.customWidget.BannerWidget;
import com.tencent.map.geolocation.TencentLocationManager;

import java.lang.reflect.*;
import java.net.URLEncoder;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppWebViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller is kept so a test can push a configuration change through it.
     */
    private ActivityController<AppWebView> controller;
    private AppWebView a;

    @Before
    public void setUp() {
        AccessSSOKeeper.init(app);
        // bindService for DownloadService from the screen connects to this real service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        controller = Robolectric.buildActivity(AppWebView.class,
                new Intent(app, AppWebView.class).putExtra("webUrl", "http://x/app")).setup();
        a = controller.get();
    }

    private WebView web() {
        return a.findViewById(R.id.bridgeWebView);
    }

    // last URL loaded; of a bridge answer only the data
    private String last() {
        // URLs that are not answers come back whole; an answer keeps only its data and closing
        // parenthesis, as in '2.8.1').
        return shadowOf(web()).getLastLoadedUrl().replace("javascript:YYBridge._onResponse('c1',", "");
    }

    private JavaScriptinterface js() {
        return (JavaScriptinterface) shadowOf(web()).getJavascriptInterface("android");
    }

    // the page calls a bridge handler
    private String call(String handler, String data) throws Exception {
        // The data is URL-encoded into the query as the page would send it, and idling the main
        // looper lets the handler post its answer before last() reads it.
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(),
                "yy://" + handler + "?callbackId=c1&data=" + URLEncoder.encode(data, "UTF-8"));
        ShadowLooper.idleMainLooper();
        return last();
    }

    // the next screen: class or action, and the extra or the data
    private String next(String extra) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // An implicit intent has no component, so its action names the target; otherwise the short
        // class name does. With a null extra the data URI is read instead, and a missing extra
        // reads as null.
        String to = i.getComponent() == null ? i.getAction() : i.getComponent().getClassName().replaceAll(".*\\.", "");
        return to + " " + (extra == null ? i.getDataString() : i.getStringExtra(extra));
    }

    @Test
    public void loginOpensWebAppWithCookies() throws Exception {
        String base = Servers.startSuite();
        ServerWebsite.setCustomServerWebsite(app, base);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_user_name)).setText("teacher");
        ((EditText) login.findViewById(R.id.et_psw)).setText("123456");
        // Anything already started is dropped, so the intent read next is the one from the login.
        shadowOf(login).clearNextStartedActivities();
        login.findViewById(R.id.btn_login).performClick();
        Servers.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        a = Robolectric.buildActivity(AppWebView.class, shadowOf(login).getNextStartedActivity()).setup().get();
        String url = base + "/app/index.do?native=true&userKey=u1";
        assertEquals(url, last());
        // The login's SESSION cookie is carried into the WebView cookie store for the page URL.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("SESSION="));
        shadowOf(web()).getWebChromeClient().onReceivedTitle(web(), "Home");
        // The page title reported to the chrome client becomes the banner title.
        assertEquals("Home", ((BannerWidget) a.findViewById(R.id.bannerId)).getBannerTitle().getText().toString());
        Servers.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null); // the version check's reply
    }

    @Test
    public void bridgeHandlers() throws Exception {
        // The apis answer lists the handlers, including one whose replacement is app_logout.
        assertTrue(call("apis", "").contains("\"replacement\":\"app_logout\""));
        assertEquals("'2.8.1')", call("app_version", ""));
        call("app_changeStatusBarBackgroundColor", "red");
        call("app_changeStatusBarBackgroundColor", "bad"); // counted, not thrown
        // The bad colour leaves the earlier red in place.
        assertEquals(Color.RED, a.getWindow().getStatusBarColor());

        call("app_openWebView", "http://x/page");
        assertEquals("BrowserWebViewActivity http://x/page", next("browserUrl"));
        call("suite_downloads", "http://x/f.pdf");
        assertEquals(Intent.ACTION_VIEW + " http://x/f.pdf", next(null));
        // A download that the page starts directly is also handed to an ACTION_VIEW intent on its
        // URL.
        shadowOf(web()).getDownloadListener().onDownloadStart("http://x/a.zip", "", "", "", 3);
        assertEquals(Intent.ACTION_VIEW + " http://x/a.zip", next(null));
        String live = "{\"liveUrl\":\"rtmp:u\",\"chatroom\":\"r\"";
        call("app_livePlay", live + "}");
        assertEquals("PullPlayerActivity r", next("chatroom"));
        // Playback started without permissions, but live push needs camera and microphone, so
        // these are granted before app_live.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        call("app_live", live + "}");
        assertEquals("PushFlowActivity r", next("chatroom"));

        call("app_shareLink", "{\"url\":\"http://x/s\"}");
        // The intent is peeked so it can still start WXEntryActivity after next() takes it off the
        // queue; that screen finishes at once and shows the not-installed toast.
        Intent share = shadowOf(a).peekNextStartedActivity();
        assertEquals("WXEntryActivity http://x/s", next("url"));
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, share).setup().get().isFinishing());
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());

        call("android_enableBack", "");
        // While back is enabled, the key is handed to the page as a goBack event instead of
        // leaving the screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("javascript:YYBridge._handle('goBack','native_1','')", last());
        call("android_disableBack", "");
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null); // once: a second press exits
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

        call("app_qrCodeScan", "");
        // -1 is RESULT_OK, and a result of type 1 sends its string back to the bridge callback.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, -1,
                new Intent().putExtra("result_type", 1).putExtra("result_string", "sign:42"));
        assertEquals("'sign:42')", last());
    }

    @Test
    public void logoutsClearTheLoginAndClose() throws Exception {
        // Each of the two bridge names and the interface's loginOut is tried in turn, with the
        // login restored before each one.
        for (String name : new String[]{"appLogout", "app_logout", "loginOut"}) {
            AccessSSOKeeper.writeLocalFileInfo(app, "isLogin", "true");
            AccessSSOKeeper.writeLocalFileInfo(app, "userKey", "u1");
            if (name.equals("loginOut")) {
                js().loginOut();
            } else {
                call(name, "");
            }
            // Both reads are concatenated, so the check passes only if isLogin and userKey are
            // both empty.
            assertEquals("", AccessSSOKeeper.readLocalFileInfo(app, "isLogin") + AccessSSOKeeper.readLocalFileInfo(app, "userKey"));
            // The extra x is never set, so this only checks that LoginActivity started.
            assertEquals("LoginActivity null", next("x"));
            assertTrue(a.isFinishing());
            // Each logout finishes the screen, so the next route needs a new one built from the
            // same intent.
            a = Robolectric.buildActivity(AppWebView.class, a.getIntent()).setup().get();
        }
    }

    @Test
    public void errorPageAndNewWindows() throws Exception {
        WebView w = web();
        ViewGroup parent = (ViewGroup) w.getParent();
        // A connection error takes the WebView out of its parent.
        shadowOf(w).getWebViewClient().onReceivedError(w, WebViewClient.ERROR_CONNECT, "", "http://x/failed");
        assertNull(w.getParent());
        // The reload button in the old parent loads the failed URL again.
        parent.findViewById(R.id.tv_reload).performClick();
        assertEquals("http://x/failed", shadowOf(w).getLastLoadedUrl());

        // onCreateWindow puts the new child WebView into this transport, where the test picks it
        // up.
        WebView.WebViewTransport transport = w.new WebViewTransport();
        shadowOf(w).getWebChromeClient().onCreateWindow(w, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView child = transport.getWebView();
        shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (p, m, x) -> Uri.parse("http://x/new")));
        assertEquals("BrowserWebViewActivity http://x/new", next("browserUrl"));
    }

    @Test
    public void onlyTheAppsOwnHostGetsTheBridge() {
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // Host x, taken from the page URL, stays in the WebView, while any other host is sent to
        // the browser screen.
        assertFalse(client.shouldOverrideUrlLoading(web(), "http://x/app/next.do"));
        assertTrue(client.shouldOverrideUrlLoading(web(), "http://other.example/"));
        assertEquals("BrowserWebViewActivity http://other.example/", next("browserUrl"));
        boolean[] allowed = new boolean[2];
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("http://x", (o, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("http://other.example", (o, allow, retain) -> allowed[1] = allow);
        assertEquals("[true, false]", Arrays.toString(allowed));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web().getSettings().getMixedContentMode());
    }

    @Test
    public void locationJsonOrNullWhenRefused() throws Exception {
        call("app_getLocation", "");
        // 11 is the request code of the location request, and -1 denies it, so the callback
        // answers null.
        a.onRequestPermissionsResult(11, new String[0], new int[]{-1});
        assertEquals("null)", last());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        Address address = new Address(Locale.CHINA);
        address.setLocality("SZ");
        address.setAddressLine(0, "Park");
        // The location manager keeps its Geocoder in a private field, so shadowing that instance
        // makes reverse geocoding return the address built here.
        Field f = TencentLocationManager.class.getDeclaredField("geocoder");
        f.setAccessible(true);
        shadowOf((Geocoder) f.get(TencentLocationManager.getInstance(app))).setFromLocation(Arrays.asList(address));
        Location phone = new Location("gps");
        phone.setLatitude(22.5);
        phone.setLongitude(113.9);
        // The simulated position provides latitude 22.5 and longitude 113.9.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(phone);
        // Keys come out in alphabetical order, and shortDesc repeats the locality SZ.
        assertEquals("'{\"city\":\"SZ\",\"fullDesc\":\"Park\",\"latitude\":22.5,\"longitude\":113.9,\"shortDesc\":\"SZ\"}')",
                call("app_getLocation", ""));

        // O'Brien\路 plus the feature 1号 is expected as O\'Brien\\路1号, with the quote and the
        // backslash escaped for the JavaScript string.
        address.setAddressLine(0, "O'Brien\\路");
        address.setFeatureName("1号");
        js().getCurrentLocation();
        ShadowLooper.idleMainLooper();
        // addressSet takes the longitude before the latitude.
        assertEquals("javascript:addressSet('O\\'Brien\\\\路1号','113.9','22.5')", last());
    }

    @Test
    public void javaScriptinterfaceMethods() {
        JavaScriptinterface js = js();
        js.showFullScreen();
        ShadowLooper.idleMainLooper();
        // The first showFullScreen sets FLAG_FULLSCREEN.
        assertEquals(FLAG_FULLSCREEN, a.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // assertSame shows the screen handles the turn itself instead of being recreated, so a is
        // still the live screen.
        assertSame(a, controller.configurationChange(land).get()); // the page is kept across the turn
        js.showFullScreen();
        ShadowLooper.idleMainLooper();
        // The second call, made in landscape, clears the flag again.
        assertEquals(0, a.getWindow().getAttributes().flags & FLAG_FULLSCREEN);

        // The text is split on #, the first server becomes the current one and both are saved as
        // the list, and then LoginActivity opens.
        js.choiceSchooleServer("http://a#http://b");
        assertEquals("http://a", ServerWebsite.getCustomServerWebsite(app));
        assertEquals(Arrays.asList("http://a", "http://b"), ServerWebsite.getCustomServerWebsiteList(app));
        assertEquals("LoginActivity null", next("x"));
        shadowOf(app).grantPermissions(CAMERA);
        js.qrcodeSignIn();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        // The scan is started with SIGN_REQUEST_CODE, which routes its result to the sign-in
        // handling.
        assertEquals(AppWebView.SIGN_REQUEST_CODE, scan.requestCode);
        shadowOf(a).receiveResult(scan.intent, -1, new Intent().putExtra("result_type", 1).putExtra("result_string", "http://x/app/sign.do?room=204"));
        // A scanned URL is loaded straight into the page.
        assertEquals("http://x/app/sign.do?room=204", shadowOf(web()).getLastLoadedUrl());
        js.qrcodeSignIn();
        // result_type 2 counts as a failed scan and shows a toast.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, -1, new Intent().putExtra("result_type", 2));
        assertEquals("解析二维码失败,请稍后重试", ShadowToast.getTextOfLatestToast());
        // myAppLication finishes the screen.
        js.myAppLication();
        assertTrue(a.isFinishing());
    }
}
