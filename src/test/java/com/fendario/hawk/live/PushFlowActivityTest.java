/*
 * Drives the push screen against a local HTTP server and a plain server socket used as the stream
 * endpoint. The server queues each request without answering it. The next helper answers the
 * pending request, advances the main looper and returns the decoded form of the following request,
 * so the test steps through chat polls and sends one at a time. The last part watches the live
 * status follow a connect, a dropped stream and a refused start.
 */
package com.fendario.hawk.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fendario.config.ServerWebsite;
import com.fendario.hawk.R;
import com.fendario.testing.Servers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushFlowActivityTest {
    /**
     * Filled by the HTTP server's thread and drained by the test thread in next, so requests are
     * handled in the order they arrived.
     */
    private final LinkedBlockingQueue<HttpExchange> asks = new LinkedBlockingQueue<>();
    /**
     * The request taken last and not yet answered; the next call to next replies to it before
     * waiting for another.
     */
    private HttpExchange ask;
    private PushFlowActivity a;

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Builds the row view straight from the list's adapter and joins its name and text, so the
     * check does not depend on which rows are on screen.
     */
    private String row(int i) {
        View v = ((ListView) a.findViewById(R.id.lvmessage)).getAdapter().getView(i, null, null);
        return text(v.findViewById(R.id.tv_username)) + text(v.findViewById(R.id.tv_text));
    }

    // Answers the last request with json, then ticks secs until one comes: its form, or null.
    private String next(String json, int secs) throws Exception {
        if (json != null) {
            // A length of 0 makes the server send a chunked body, which ends when the exchange is
            // closed.
            ask.sendResponseHeaders(200, 0);
            ask.getResponseBody().write(json.getBytes("UTF-8"));
            ask.close();
        }
        // Up to ten rounds, each advancing the looper by secs and waiting 300 ms; with secs 4 that
        // covers up to 40 seconds of looper time before giving null.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(secs, TimeUnit.SECONDS);
            HttpExchange ex = asks.poll(300, TimeUnit.MILLISECONDS);
            if (ex != null) {
                ask = ex;
                // The whole form body is URL-decoded, so checks can match plain pairs such as
                // chatroom=r1.
                return URLDecoder.decode(new String(ex.getRequestBody().readAllBytes()), "UTF-8");
            }
        }
        return null;
    }

    @Test
    public void chatAndStreamResultsTurnTheStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        // The handler only queues the exchange, so the activity's request stays open until next
        // answers it.
        server.createContext("/", asks::add);
        server.start();
        // Port 0 picks a free port; the screen is told to stream to it through liveUrl.
        ServerSocket rtmp = new ServerSocket(0);
        Context app = RuntimeEnvironment.getApplication();
        // Points the app's server address at the local HTTP server so the chat requests arrive
        // here.
        ServerWebsite.setCustomServerWebsite(app, "http://127.0.0.1:" + server.getAddress().getPort());
        // as AppWebView's app_live sends it
        Intent intent = new Intent(app, PushFlowActivity.class).putExtra("chatroom", "r1")
                .putExtra("liveUrl", "rtmp://127.0.0.1:" + rtmp.getLocalPort() + "/live/r1");
        a = Robolectric.buildActivity(PushFlowActivity.class, intent).setup().get();

        String poll = next(null, 4);
        assertTrue(poll.contains("chatroom=r1") && poll.contains("before="));
        // Even 40 looper seconds later no second poll is sent while the first is unanswered.
        assertNull(next(null, 4)); // not while one is in flight
        // A reply that is not JSON leaves the next poll without an after= value.
        assertFalse(next("not json", 4).contains("after="));
        poll = next("{'success':true,'data':[{'key':'m','userKey':'u','username':'李','text':'好','time':'0',"
                + "'mine':false},{'key':'n','userKey':'v','username':'张','text':'嗯','time':'2024-01-01 09:01:00',"
                + "'mine':true}]}", 4);
        // Once messages arrive, the poll asks for those after the last message's time and no
        // longer sends before=.
        assertTrue(poll.contains("after=2024-01-01 09:01:00") && !poll.contains("before="));
        assertEquals("李：好", row(0));
        // Rows flagged as mine show a fixed name in place of the sender's.
        assertEquals("我：嗯", row(1));

        ListView list = a.findViewById(R.id.lvmessage);
        // Sixty copies of one message, enough that the list holds more rows than fit on screen.
        String batch = "{'success':true,'data':[" + String.join(",", Collections.nCopies(60,
                "{'key':'k','userKey':'u','username':'王','text':'1','time':'9','mine':false}")) + "]}";
        next(batch, 4);
        list.setSelection(10); // the user scrolls up to read
        ShadowLooper.idleMainLooper();
        // Reports the scroll as finished at row 10, so the screen knows the user has left the
        // bottom of the list.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        next(batch, 4);
        ShadowLooper.idleMainLooper();
        // A second batch must not move the list while the user reads older rows.
        assertEquals(10, list.getFirstVisiblePosition());

        TextView input = a.findViewById(R.id.etInput);
        // A blank message sends nothing; otherwise its request would come out of the queue ahead
        // of the one checked below.
        input.setText(" ");
        a.findViewById(R.id.sendInput).performClick();
        input.setText("大家好");
        a.findViewById(R.id.sendInput).performClick();
        // Answers the pending poll with {} and, without advancing the clock, gets the send request
        // carrying the typed text.
        assertTrue(next("{}", 0).contains("content=大家好"));
        // After the send succeeds, a poll with after= follows without advancing the clock.
        assertTrue(next("{'success':true}", 0).contains("after="));
        // Stopping the server leaves later chat requests unanswered, so they cannot disturb the
        // stream checks.
        server.stop(0);

        View status = a.findViewById(R.id.tv_liveStatus);
        a.findViewById(R.id.tv_startLive).performClick();
        // The stream runs on other threads and posts its results to the main looper, which waitFor
        // keeps running.
        Servers.waitFor(() -> text(status).equals("直播中"));
        // The socket's backlog completes the connection before accept, so the status can turn live
        // first; accepting and closing it then drops the stream.
        rtmp.accept().close(); // the server drops the stream
        Servers.waitFor(() -> text(status).equals("未开始"));
        rtmp.close();
        // With the socket closed the connection is refused, and the screen shows a toast starting
        // with the failure text.
        a.findViewById(R.id.tv_startLive).performClick();
        Servers.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("开启失败"));
    }
}
