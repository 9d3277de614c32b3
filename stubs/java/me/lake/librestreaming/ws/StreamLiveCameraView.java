// Stand-in for librestreaming's StreamLiveCameraView: camera preview + RTMP push view. Here it draws black
// and "streams" by holding a plain TCP connection to the RTMP host (no handshake, nothing is written).
package me.lake.librestreaming.ws;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.filter.hardvideofilter.BaseHardVideoFilter;

public class StreamLiveCameraView extends FrameLayout {
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int OPEN = 0, WRITE_ERROR = 1, CLOSE = 2;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<RESConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private StreamAVOption option;
    private BaseHardVideoFilter filter;
    private boolean frontCamera;
    private boolean flashOn;
    // Guarded by this: the open connection (null when not streaming), a connect in progress, destroyed.
    private Socket socket;
    private boolean connecting;
    private volatile boolean destroyed;

    public StreamLiveCameraView(Context context) {
        this(context, null);
    }

    public StreamLiveCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK); // the "preview"
    }

    public void init(Context context, StreamAVOption option) {
        this.option = option;
    }

    public void addStreamStateListener(RESConnectionListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void setHardVideoFilter(BaseHardVideoFilter filter) {
        this.filter = filter;
    }

    public BaseHardVideoFilter getHardVideoFilter() {
        return filter;
    }

    public void swapCamera() {
        frontCamera = !frontCamera;
    }

    /** Starts on the back camera (false). */
    public boolean isFrontCamera() {
        return frontCamera;
    }

    public void toggleFlashLight() {
        flashOn = !flashOn;
    }

    public boolean isFlashLightOn() {
        return flashOn;
    }

    /** True while the connection is open. */
    public synchronized boolean isStreaming() {
        return socket != null;
    }

    /** Connects off the main thread; ignored while connecting, streaming, or after destroy(). */
    public void startStreaming(String url) {
        synchronized (this) {
            if (destroyed || connecting || socket != null) return;
            connecting = true;
        }
        Thread t = new Thread(() -> stream(url), "RESStream");
        t.setDaemon(true);
        t.start();
    }

    /** Closes the connection; reports onCloseConnectionResult(0) if one was open, then nothing more. */
    public void destroy() {
        Socket s;
        synchronized (this) {
            if (destroyed) return;
            destroyed = true;
            s = socket;
            socket = null;
        }
        if (s != null) {
            close(s);
            report(CLOSE, 0);
        }
    }

    // Worker thread: connect, report, then block reading until the server closes the connection.
    private void stream(String url) {
        Socket s = new Socket();
        try {
            InetSocketAddress addr = parse(url);
            if (addr == null) throw new IOException("bad rtmp url: " + url);
            s.connect(addr, CONNECT_TIMEOUT_MS);
        } catch (IOException | RuntimeException e) {
            close(s);
            synchronized (this) {
                connecting = false;
            }
            report(OPEN, -1);
            return;
        }
        synchronized (this) {
            connecting = false;
            if (destroyed) {
                close(s);
                return;
            }
            socket = s;
        }
        report(OPEN, 0);
        try {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[4096];
            while (in.read(buf) >= 0) {
                // discard whatever the server sends
            }
        } catch (IOException ignored) {
            // closed by the server or by destroy()
        }
        close(s);
        synchronized (this) {
            if (socket != s) return; // destroy() took it
            socket = null;
        }
        report(WRITE_ERROR, -1);
    }

    // rtmp://host[:port]/app/stream -> host:port (1935 by default); null when malformed.
    private static InetSocketAddress parse(String url) {
        if (url == null) return null;
        try {
            URI u = new URI(url.trim());
            String path = u.getPath();
            if (!"rtmp".equalsIgnoreCase(u.getScheme()) || u.getHost() == null
                    || path == null || !path.matches("/[^/]+/.+")) {
                return null;
            }
            return new InetSocketAddress(u.getHost(), u.getPort() == -1 ? 1935 : u.getPort());
        } catch (Exception e) {
            return null;
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    // Delivers a callback on the main thread; open/error results are dropped once destroy() was called.
    private void report(int kind, int code) {
        main.post(() -> {
            if (kind != CLOSE && destroyed) return;
            for (RESConnectionListener l : listeners) {
                if (kind == OPEN) l.onOpenConnectionResult(code);
                else if (kind == WRITE_ERROR) l.onWriteError(code);
                else l.onCloseConnectionResult(code);
            }
        });
    }
}
