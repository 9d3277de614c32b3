/*
 * Drives the login screen against the suite server: input checks, server replies and lockout, the
 * web app URL built from a login reply, choosing a school, the find password page, the server list
 * and the cookie jar. The screen reads its server and history through AccessSSOKeeper and
 * ServerWebsite, so the helpers set these before building it. After each action the test reads the
 * next started activity or the latest toast.
 */
package com.fendario.hawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.ServerWebsite;
import com.fendario.hawk.application.AppWebView;
import com.fendario.testing.Servers;
import com.fendario.util.WebViewCookieHandler;

import java.util.Arrays;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Shadows Resources so that the school directory URL resolves to base, letting the school list
     * come from the test server. base is static because Robolectric creates the shadow, and it
     * must be set before the list loads.
     */
    @Implements(Resources.class)
    public static class Directory extends ShadowResources {
        static String base;
        @RealObject Resources real;

        @Implementation
        protected String getString(int id) {
            // Other ids are read through getText, so the call does not come back into this
            // shadowed getString.
            return id == R.string.school_directory_url ? base : real.getText(id).toString();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private LoginActivity open(String server) {
        AccessSSOKeeper.init(app);
        // The server is set before the activity is built, so each call yields a login screen tied
        // to that server, and an empty string leaves it unset.
        ServerWebsite.setCustomServerWebsite(app, server);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static <T extends Activity> T next(Activity from, Class<T> to) {
        // This throws NullPointerException if nothing was started; the intent is passed on so its
        // extras reach the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(to, intent).setup().get();
    }

    private static String login(LoginActivity a, String name, String pw) throws Exception {
        ((TextView) a.findViewById(R.id.et_user_name)).setText(name);
        ((TextView) a.findViewById(R.id.et_psw)).setText(pw);
        // The toast count is taken before the click, so only a toast raised by this login ends the
        // wait.
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.btn_login).performClick();
        // The wait ends when a new toast appears or the screen finishes; if the screen finishes
        // without a toast, the text returned is an older toast.
        Servers.waitFor(() -> ShadowToast.shownToastCount() > toasts || a.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logIn() throws Exception {
        String base = Servers.startSuite();
        LoginActivity a = open(base);
        assertEquals("请输入用户名", login(a, "", "1"));
        assertEquals("请输入密码", login(a, "teacher", ""));
        assertEquals("用户未启用", login(a, "disabled", "123456"));
        assertEquals("用户未通过审核", login(a, "unaudited", "123456"));
        assertEquals("企业未通过审核", login(a, "bizunaudited", "123456"));
        // Two wrong passwords are followed by a third that reports the error, after which even the
        // right password finds the account locked.
        login(a, "student", "x");
        login(a, "student", "x");
        assertEquals("用户名或密码错误", login(a, "student", "x"));
        assertTrue(login(a, "student", "123456").contains("账号已被锁定"));
        // A good login starts the web app with the index URL and userKey u1, and stores the URL,
        // the key and the login flag.
        login(a, "teacher", "123456");
        Intent next = shadowOf(a).getNextStartedActivity();
        String url = base + "/app/index.do?native=true&userKey=u1";
        assertEquals(AppWebView.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("webUrl"));
        assertEquals(url, AccessSSOKeeper.readLocalFileInfo(app, "webUrl"));
        assertEquals("u1", AccessSSOKeeper.readLocalFileInfo(app, "userKey"));
        assertEquals("true", AccessSSOKeeper.readLocalFileInfo(app, "isLogin"));
        // An empty server asks for a school, and a server on port 1 is expected to fail with a
        // message starting with 连接超时.
        assertEquals("请选择学校", login(open(""), "teacher", "1"));
        assertTrue(login(open("http://127.0.0.1:1"), "teacher", "1").startsWith("连接超时"));
    }

    @Test
    public void webAppUrl() throws Exception {
        // A trailing slash on the server and a leading slash on index join into one slash, as h/
        // plus /i.do gives h/i.do. With no index, appCode chooses the path: 100 gives the
        // assignments view and 101 the weChat view.
        String[][] cases = { // server, index, appCode, URL start
                {"h/", ",index:'/i.do'", "", "h/i.do?"},
                {"h", ",index:'i.do'", "", "h/i.do?"},
                {"h", "", "100", "h/app/appView.do?feature=appHawk&action=myAssignments&"},
                {"h", "", "101", "h/weChat/weChatView.do?"}};
        LoginActivity a = open("");
        // LoginHandler is not reachable from here, so its first declared constructor is opened by
        // reflection and given the activity.
        var make = Class.forName("com.fendario.hawk.LoginActivity$LoginHandler").getDeclaredConstructors()[0];
        make.setAccessible(true);
        Handler h = (Handler) make.newInstance(a);
        for (String[] c : cases) {
            ServerWebsite.setCustomServerWebsite(app, c[0]);
            AccessSSOKeeper.writeLocalFileInfo(app, "appCode", c[2]);
            // org.json accepts the unquoted keys and single quotes; each case splices its index
            // text in after userKey k.
            h.handleMessage(h.obtainMessage(1, new JSONObject("{success:true,data:{userKey:k" + c[1] + "}}")));
            assertEquals(c[3] + "native=true&userKey=k", shadowOf(a).getNextStartedActivity().getStringExtra("webUrl"));
        }
    }

    @Test
    @Config(shadows = Directory.class)
    public void chooseSchoolThenFindPassword() throws Exception {
        Directory.base = Servers.startSuite();
        LoginActivity a = open("");
        // The history is seeded as a JSON array string under the history key before the school
        // screen opens.
        AccessSSOKeeper.writeLocalFileInfo(app, AccessSSOKeeper.CUSTOM_LOGIN_HISTORY,
                "[{name:'A',customAppList:[]},{name:'测试学校',customAppList:[]}]");
        a.findViewById(R.id.tv_set_server).performClick();
        ChooseSchoolActivity choose = next(a, ChooseSchoolActivity.class);
        RecyclerView list = choose.findViewById(R.id.rv_school);
        Servers.waitFor(() -> list.getChildCount() == 2);
        ((TextView) choose.findViewById(R.id.et_search)).setText("测试");
        // Typing 测试 in the search box filters the two rows down to the one school that matches.
        Servers.waitFor(() -> list.getChildCount() == 1);
        RecyclerView apps = list.getChildAt(0).findViewById(R.id.custom_app);
        assertEquals(1, apps.getItemDecorationCount());
        // Clicking the second entry of that school's app list puts the chosen school first in the
        // history with its app codes, while A keeps its empty list.
        apps.getChildAt(1).performClick();
        assertEquals("[测试学校[101, 100], A[]]", AccessSSOKeeper.getHistoryList(app).stream()
                .map(s -> s.getName() + s.getCustomAppList().stream().map(i -> i.getCode()).toList())
                .toList().toString());
        a = next(choose, LoginActivity.class);
        assertEquals("测试学校 | 微信平台", ((TextView) a.findViewById(R.id.tv_set_server)).getText().toString());

        a.findViewById(R.id.tv_find_password).performClick();
        FindPasswordActivity find = next(a, FindPasswordActivity.class);
        WebView page = find.findViewById(R.id.serverwebId);
        // The find password page loads forgetPassword.html from the same server as the school
        // directory.
        assertEquals(Directory.base + "/html/mobile/forgetPassword.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, Directory.base + "/html/mobile/sent.html");
        assertEquals(Directory.base + "/html/mobile/sent.html", shadowOf(page).getLastLoadedUrl());
        // A URL on the server stays in the page, while another host leaves the page on sent.html
        // and opens browserUrl in a new screen.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://other.example/");
        assertEquals(Directory.base + "/html/mobile/sent.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("http://other.example/", shadowOf(find).getNextStartedActivity().getStringExtra("browserUrl"));
        find.findViewById(R.id.backId).performClick();
        assertTrue(find.isFinishing());
    }

    @Test
    public void serverListAndCookieJar() {
        // Duplicates are dropped and first occurrences keep their order.
        assertEquals(Arrays.asList("b", "a"), ServerWebsite.getServerList(Arrays.asList("b", "a", "b", "a")));
        HttpUrl url = HttpUrl.get("http://s.cn/a");
        WebViewCookieHandler jar = new WebViewCookieHandler();
        jar.saveFromResponse(url, Arrays.asList(Cookie.parse(url, "S=1"), Cookie.parse(url, "W=2; Path=/web"),
                Cookie.parse(url, "X=3; Secure")));
        // Only S=1 comes back for /a, because W is limited to path /web and X is secure while the
        // URL is plain http.
        assertEquals("[S=1; path=/]", jar.loadForRequest(url).toString());
        // A cookie of the same name replaces the stored one.
        jar.saveFromResponse(url, Arrays.asList(Cookie.parse(url, "S=2")));
        assertEquals("[S=2; path=/]", jar.loadForRequest(url).toString());
        // Max-Age=0 deletes S, leaving nothing to send.
        jar.saveFromResponse(url, Arrays.asList(Cookie.parse(url, "S=; Max-Age=0")));
        assertEquals("[]", jar.loadForRequest(url).toString());
    }
}
