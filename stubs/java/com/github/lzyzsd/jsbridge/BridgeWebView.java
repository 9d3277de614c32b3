// Stand-in for the JsBridge library's BridgeWebView (com.github.lzyzsd:jsbridge). Protocol, by URL loads:
//   page calls:     yy://<handler>?callbackId=<id>&data=<url-encoded> (both optional; unknown -> default handler)
//   native answers: javascript:YYBridge._onResponse('<id>','<data>') (none without callbackId)
//   native calls:   javascript:YYBridge._handle('<name>','native_N','<data>')
//   page answers:   yy://_return?callbackId=<id>&data=<url-encoded> (runs and drops the callback)
// Loads made off the main thread are posted to it. Strings become single-quoted JS literals (null -> null):
// \ ' CR LF as \\ \' \r \n; other control chars, U+2028/2029, % and # (URL syntax) as \\uXXXX.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BridgeWebView extends WebView {
    static final String SCHEME = "yy://";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();
    /**
     * Unknown handler names answer null in this stub, whereas the library's DefaultHandler answers
     * with a fixed text.
     */
    private BridgeHandler defaultHandler = new DefaultHandler();

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler != null ? handler : new DefaultHandler();
    }

    public void callHandler(String name, String data, CallBackFunction cb) {
        String id = "native_" + nextId.incrementAndGet();
        if (cb != null) callbacks.put(id, cb);
        runJs("_handle(" + literal(name) + "," + literal(id) + "," + literal(data) + ")");
    }

    public void handleUrl(String url) {
        if (url == null || !url.startsWith(SCHEME)) return;
        Uri uri = Uri.parse(url);
        String id = uri.getQueryParameter("callbackId");
        String data = uri.getQueryParameter("data");
        boolean hasId = !TextUtils.isEmpty(id);
        if ("_return".equals(uri.getHost())) {
            CallBackFunction cb = hasId ? callbacks.remove(id) : null;
            if (cb != null) cb.onCallBack(data);
            return;
        }
        BridgeHandler h = handlers.get(uri.getHost());
        (h != null ? h : defaultHandler).handler(data, answer -> {
            if (hasId) runJs("_onResponse(" + literal(id) + "," + literal(answer) + ")");
        });
    }

    /**
     * Scripts go to a YYBridge object in this stub, whereas the library sends messages through
     * WebViewJavascriptBridge._handleMessageFromNative, so a page has to provide YYBridge to work
     * with this class.
     */
    private void runJs(String script) {
        String url = "javascript:YYBridge." + script;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(url);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> loadUrl(url));
        }
    }

    static String literal(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("'");
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '\'') {
                b.append('\\').append(c);
            } else if (c == '\n') {
                b.append("\\n");
            } else if (c == '\r') {
                b.append("\\r");
            } else if (c < 0x20 || c == '%' || c == '#' || c == '\u2028' || c == '\u2029') {
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('\'').toString();
    }
}
