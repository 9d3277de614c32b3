package com.fendario.hawk.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.ServerWebsite;
import com.fendario.hawk.R;
import com.fendario.testing.Servers;
import com.fendario.util.WebViewCookieHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushFlowActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AccessSSOKeeper.init(app);
    }

    // as AppWebView's app_live sends it
    private PushFlowActivity open(String server, int rtmpPort) {
        ServerWebsite.setCustomServerWebsite(app, server);
        Intent intent = new Intent(app, PushFlowActivity.class);
        intent.putExtra("liveUrl", "rtmp://127.0.0.1:" + rtmpPort + "/live/room1");
        intent.putExtra("chatroom", "room1");
        return Robolectric.buildActivity(PushFlowActivity.class, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pushScreenShowsTheChatAndGoesLive() throws Exception {
        try (ServerSocket rtmp = new ServerSocket(0)) {
            PushFlowActivity activity = open(Servers.startSuite(), rtmp.getLocalPort());
            ListView list = activity.findViewById(R.id.lvmessage);
            Servers.waitFor(() -> list.getCount() == 2);
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("李同学：", text(row, R.id.tv_username));
            assertEquals("老师好", text(row, R.id.tv_text));

            activity.findViewById(R.id.tv_startLive).performClick();
            TextView status = activity.findViewById(R.id.tv_liveStatus);
            Servers.waitFor(() -> status.getText().toString().equals("直播中"));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_publicChat).getVisibility());
        }
    }

    @Test
    public void sendingPostsTheTextAndPollsAtOnceButBlankIsNotSent() throws Exception {
        String base = Servers.startSuite();
        // log in as LoginActivity does, so the session cookie is what HttpPostRunnable sends
        new OkHttpClient.Builder().cookieJar(new WebViewCookieHandler()).build().newCall(new Request.Builder()
                .url(base + "/appLogin/login.do").post(new FormBody.Builder().add("loginName", "teacher")
                        .add("password", Base64.encodeToString("123456".getBytes(), Base64.DEFAULT)).build())
                .build()).execute().close();
        PushFlowActivity activity = open(base, 1935);
        ListView list = activity.findViewById(R.id.lvmessage);
        Servers.waitFor(() -> list.getCount() == 2);
        EditText input = activity.findViewById(R.id.etInput);
        input.setText("   ");
        activity.findViewById(R.id.sendInput).performClick();
        input.setText("大家好");
        activity.findViewById(R.id.sendInput).performClick();
        // no clock advance: the poll comes from the send, and asks only for what is after the newest
        Servers.waitFor(() -> list.getCount() >= 3);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("我：", text(row, R.id.tv_username));
        assertEquals("大家好", text(row, R.id.tv_text));
        assertEquals("", input.getText().toString());
    }

    // Accepts the next poll and returns its form body decoded.
    private static String nextPoll(ServerSocket server, Socket[] out) throws Exception {
        Socket s = server.accept();
        out[0] = s;
        InputStream in = s.getInputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
        int length = Integer.parseInt(head.toString().replaceAll("(?is).*content-length: *(\\d+).*", "$1"));
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) n += in.read(body, n, length - n);
        return URLDecoder.decode(new String(body, StandardCharsets.UTF_8), "UTF-8");
    }

    private static void reply(Socket s, String body) throws Exception {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes());
        out.write(b);
        s.close();
    }

    // Runs 4-second ticks until the next poll arrives.
    private static String tickUntilPoll(ServerSocket server, Socket[] out) throws Exception {
        server.setSoTimeout(300);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
            try {
                return nextPoll(server, out);
            } catch (SocketTimeoutException e) {
                // the reply was not handled yet
            }
        }
        throw new AssertionError("no poll");
    }

    @Test
    public void pollAsksBeforeThenAfterTheNewestSkipsTicksInFlightAndOutlivesAFailure() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            PushFlowActivity activity = open("http://127.0.0.1:" + server.getLocalPort(), 1935);
            Socket[] poll = new Socket[1];
            shadowOf(Looper.getMainLooper()).idle();
            server.setSoTimeout(5000);
            String first = nextPoll(server, poll);
            assertTrue(first, first.contains("chatroom=room1") && first.contains("before=") && !first.contains("after="));

            server.setSoTimeout(500);
            shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
            try {
                server.accept();
                fail("polled while the last poll was in flight");
            } catch (SocketTimeoutException expected) {
            }

            reply(poll[0], "not json");
            String second = tickUntilPoll(server, poll);
            assertTrue(second, second.contains("before=") && !second.contains("after="));

            reply(poll[0], "{\"success\":true,\"data\":[{\"key\":\"m1\",\"userKey\":\"u1\",\"username\":\"张老师\","
                    + "\"text\":\"同学们好\",\"time\":\"2024-01-01 09:00:00\",\"mine\":false}]}");
            String third = tickUntilPoll(server, poll);
            assertTrue(third, third.contains("after=2024-01-01 09:00:00") && !third.contains("before="));
            assertEquals(1, ((ListView) activity.findViewById(R.id.lvmessage)).getCount());
            poll[0].close();
        }
    }

    @Test
    public void connectionResultsTurnTheStatusAndClosingAsksOrNeedsTwoBacks() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        PushFlowActivity failed = open("http://127.0.0.1:1", closedPort);
        failed.findViewById(R.id.tv_startLive).performClick();
        Servers.waitFor(() -> "开启失败,请检查网络或服务器设置".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("未开始", ((TextView) failed.findViewById(R.id.tv_liveStatus)).getText().toString());
        failed.onBackPressed();
        assertFalse(failed.isFinishing());
        failed.onBackPressed();
        assertTrue(failed.isFinishing());

        try (ServerSocket rtmp = new ServerSocket(0)) {
            PushFlowActivity activity = open("http://127.0.0.1:1", rtmp.getLocalPort());
            TextView status = activity.findViewById(R.id.tv_liveStatus);
            activity.findViewById(R.id.tv_startLive).performClick();
            rtmp.setSoTimeout(5000);
            Socket pushed = rtmp.accept();
            Servers.waitFor(() -> status.getText().toString().equals("直播中"));
            activity.findViewById(R.id.iv_close).performClick();
            TextView ask = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals("是否关闭直播", ask.getText().toString());
            assertFalse(activity.isFinishing());

            pushed.close(); // the server drops the stream
            Servers.waitFor(() -> status.getText().toString().equals("未开始"));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_startLive).getVisibility());
            assertEquals("直播失败,请尝试重连", ShadowToast.getTextOfLatestToast());
        }
    }
}
