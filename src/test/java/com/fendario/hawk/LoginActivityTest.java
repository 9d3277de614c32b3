package com.fendario.hawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.ServerWebsite;
import com.fendario.hawk.application.AppWebView;
import com.fendario.testing.Servers;
import com.fendario.util.WebViewCookieHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AccessSSOKeeper.init(app);
    }

    private LoginActivity open(String server) {
        ServerWebsite.setCustomServerWebsite(app, server);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private String login(LoginActivity activity, String name, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.et_user_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_psw)).setText(password);
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.btn_login).performClick();
        Servers.waitFor(() -> ShadowToast.shownToastCount() > toasts || activity.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void goodLoginOpensTheWebAppWithTheSession() throws Exception {
        String base = Servers.startSuite();
        LoginActivity activity = open(base);
        login(activity, "teacher", "123456");
        Intent next = shadowOf(activity).getNextStartedActivity();
        String url = base + "/app/index.do?native=true&userKey=u1";
        assertEquals(AppWebView.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("webUrl"));
        assertEquals(url, AccessSSOKeeper.readLocalFileInfo(app, "webUrl"));
        assertEquals("u1", AccessSSOKeeper.readLocalFileInfo(app, "userKey"));
        assertEquals("true", AccessSSOKeeper.readLocalFileInfo(app, "isLogin"));
        assertEquals("SESSION", WebViewCookieHandler.getCookies().get(0).name());
    }

    @Test
    public void missingFieldsAreRefusedBeforeSending() throws Exception {
        LoginActivity activity = open("http://127.0.0.1:1");
        assertEquals("请输入用户名", login(activity, "", "123456"));
        assertEquals("请输入密码", login(activity, "teacher", ""));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("请选择学校", login(open(""), "teacher", "123456"));
    }

    @Test
    public void errorCodesAndADeadServerGiveTheirMessages() throws Exception {
        LoginActivity activity = open(Servers.startSuite());
        assertEquals("用户未启用", login(activity, "disabled", "123456"));
        assertEquals("用户未通过审核", login(activity, "unaudited", "123456"));
        assertEquals("企业未通过审核", login(activity, "bizunaudited", "123456"));
        for (int i = 0; i < 3; i++) {
            assertEquals("用户名或密码错误", login(activity, "student", "x"));
        }
        assertEquals("用戶名或密码多次输入错误，账号已被锁定，请联系管理员解锁！", login(activity, "student", "123456"));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertEquals("连接超时，请检查网络连接或服务器地址", login(open("http://127.0.0.1:" + port), "teacher", "123456"));
        assertEquals("false", AccessSSOKeeper.readLocalFileInfo(app, "isLogin"));
    }

    @Test
    public void theWebAppUrlFollowsIndexAndAppCode() throws Exception {
        String[][] cases = { // server, index, appCode, URL
                {"http://h/", "/i.do", "", "http://h/i.do?native=true&userKey=k"},
                {"http://h", "i.do", "", "http://h/i.do?native=true&userKey=k"},
                {"http://h", null, "100", "http://h/app/appView.do?feature=appHawk&action=myAssignments&native=true&userKey=k"},
                {"http://h", null, "101", "http://h/weChat/weChatView.do?native=true&userKey=k"}};
        Constructor<?> make = Class.forName(LoginActivity.class.getName() + "$LoginHandler")
                .getDeclaredConstructor(LoginActivity.class);
        make.setAccessible(true);
        for (String[] c : cases) {
            LoginActivity activity = open(c[0]);
            AccessSSOKeeper.writeLocalFileInfo(app, "appCode", c[2]);
            JSONObject data = new JSONObject().put("userKey", "k").putOpt("index", c[1]);
            Handler handler = (Handler) make.newInstance(activity);
            handler.handleMessage(Message.obtain(handler, 1, new JSONObject().put("success", true).put("data", data)));
            assertEquals(c[3], shadowOf(activity).getNextStartedActivity().getStringExtra("webUrl"));
        }
    }
}
