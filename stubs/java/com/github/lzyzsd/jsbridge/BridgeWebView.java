// Stand-in for the JsBridge library's BridgeWebView (com.github.lzyzsd:jsbridge).
//
// Protocol (all plain URL loads, no injected script):
//   page -> native call:   yy://<handlerName>?callbackId=<id>&data=<url-encoded UTF-8>
//                          (both parameters optional; '+' decodes to a space)
//   native -> page answer: javascript:YYBridge._onResponse('<id>','<data>')   (null data -> null)
//                          dropped when the call had no callbackId
//   native -> page call:   javascript:YYBridge._handle('<name>','<id>','<data>')   id = native_1, native_2, ...
//   page -> native answer: yy://_return?callbackId=<id>&data=<url-encoded UTF-8>   (runs and drops the callback)
// Strings go into single-quoted JS literals: \ ' become \\ \', CR/LF \r \n, other control chars,
// U+2028/2029, % and # become \\uXXXX escapes.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BridgeWebView extends WebView {
    static final String SCHEME = "yy://";
    static final String RETURN = "_return";

    private final Map<String, BridgeHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, CallBackFunction> callbacks = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile BridgeHandler defaultHandler = new DefaultHandler();

    public BridgeWebView(Context context) {
        super(context);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String name, BridgeHandler handler) {
        if (name == null) return;
        if (handler == null) handlers.remove(name);
        else handlers.put(name, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void callHandler(String name, String data, CallBackFunction cb) {
        String id = "native_" + nextId.incrementAndGet();
        if (cb != null) callbacks.put(id, cb);
        runJs("YYBridge._handle(" + literal(name) + "," + literal(id) + "," + literal(data) + ")");
    }

    /** Dispatches a yy:// URL coming from the page; other URLs are ignored. */
    public void handleUrl(String url) {
        if (url == null || !url.startsWith(SCHEME)) return;
        String rest = url.substring(SCHEME.length());
        int hash = rest.indexOf('#');
        if (hash >= 0) rest = rest.substring(0, hash);
        int q = rest.indexOf('?');
        String name = decode(q >= 0 ? rest.substring(0, q) : rest);
        if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
        Map<String, String> params = new HashMap<>();
        if (q >= 0) {
            for (String pair : rest.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                if (eq < 0) params.put(decode(pair), "");
                else params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        String callbackId = params.get("callbackId");
        if (callbackId != null && callbackId.isEmpty()) callbackId = null;
        String data = params.get("data");

        if (RETURN.equals(name)) {
            // page answers a callHandler
            CallBackFunction cb = callbackId == null ? null : callbacks.remove(callbackId);
            if (cb != null) cb.onCallBack(data);
            return;
        }
        BridgeHandler h = handlers.get(name);
        if (h == null) h = defaultHandler;
        if (h == null) h = new DefaultHandler();
        h.handler(data, responder(callbackId));
    }

    private CallBackFunction responder(final String callbackId) {
        return new CallBackFunction() {
            @Override
            public void onCallBack(String data) {
                if (callbackId == null) return; // page wants no answer
                runJs("YYBridge._onResponse(" + literal(callbackId) + "," + literal(data) + ")");
            }
        };
    }

    // loadUrl on the main thread; post there when called from elsewhere
    private void runJs(String script) {
        final String url = "javascript:" + script;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(url);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s; // malformed escapes: keep as is
        }
    }

    // single-quoted JS string literal, or null
    static String literal(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder(s.length() + 2).append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': b.append("\\\\"); break;
                case '\'': b.append("\\'"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                default:
                    // % and # could be taken as URL syntax in a javascript: URL
                    if (c < 0x20 || c == '%' || c == '#' || c == '\u2028' || c == '\u2029') {
                        b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        return b.append('\'').toString();
    }
}
