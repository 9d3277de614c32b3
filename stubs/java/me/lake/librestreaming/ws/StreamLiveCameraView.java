// Stand-in for librestreaming's StreamLiveCameraView (camera preview + RTMP push): draws black and
// "streams" by holding a plain TCP connection to the RTMP host.
package me.lake.librestreaming.ws;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import me.lake.librestreaming.core.listener.RESConnectionListener;
import me.lake.librestreaming.filter.hardvideofilter.BaseHardVideoFilter;

public class StreamLiveCameraView extends FrameLayout {
    private interface Call {
        void on(RESConnectionListener l);
    }

    private final List<RESConnectionListener> listeners = new ArrayList<>();
    private StreamAVOption option;
    private BaseHardVideoFilter filter;
    private boolean frontCamera;
    private boolean flashOn;
    // guarded by this: connecting or connected, else null
    private Socket socket;
    private volatile boolean destroyed;

    public StreamLiveCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK); // the "preview"
    }

    public void init(Context context, StreamAVOption option) {
        this.option = option;
    }

    public void addStreamStateListener(RESConnectionListener listener) {
        listeners.add(listener);
    }

    public void setHardVideoFilter(BaseHardVideoFilter filter) {
        // Only kept here; the library applies the filter to the video it pushes.
        this.filter = filter;
    }

    public void swapCamera() {
        // Only a flag here; the library switches front and back camera.
        frontCamera = !frontCamera;
    }

    public void toggleFlashLight() {
        // Only a flag here; the library turns the camera flash on or off.
        flashOn = !flashOn;
    }

    public synchronized boolean isStreaming() {
        return socket != null && socket.isConnected();
    }

    // Connects off the main thread; ignored while a socket is open or after destroy().
    public synchronized void startStreaming(String url) {
        if (destroyed || socket != null) return;
        Socket s = socket = new Socket();
        Thread t = new Thread(() -> stream(s, url));
        t.setDaemon(true);
        t.start();
    }

    // Closes the socket, reporting onCloseConnectionResult(0) if it had connected.
    public void destroy() {
        Socket s;
        synchronized (this) {
            destroyed = true;
            s = socket;
            socket = null;
        }
        if (s == null) return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
        if (s.isConnected()) report(true, l -> l.onCloseConnectionResult(0));
    }

    // Worker thread: connects (port 1935 by default), reports, then reads until the socket closes.
    private void stream(Socket s, String url) {
        try {
            URI u = new URI(url);
            s.connect(new InetSocketAddress(u.getHost(), u.getPort() < 0 ? 1935 : u.getPort()), 3000);
        } catch (Exception e) {
            // not connected
        }
        boolean open;
        synchronized (this) {
            if (socket == s && !s.isConnected()) socket = null;
            open = socket == s;
        }
        report(false, l -> l.onOpenConnectionResult(open ? 0 : -1));
        try (Socket c = s) {
            while (open && c.getInputStream().read() >= 0) {
                // drop what the server sends
            }
        } catch (IOException e) {
            // closed by the server or by destroy()
        }
        synchronized (this) {
            if (socket != s) return; // not open, or destroy() took it
            socket = null;
        }
        report(false, l -> l.onWriteError(-1));
    }

    // Calls the listeners on the main thread; after destroy() only the close result.
    private void report(boolean evenIfDestroyed, Call call) {
        post(() -> {
            if (destroyed && !evenIfDestroyed) return;
            for (RESConnectionListener l : listeners) call.on(l);
        });
    }
}
