// Stand-in for the JsBridge library's BridgeWebViewClient: routes yy:// URLs to the bridge.
package com.github.lzyzsd.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    // (WebViewClient's WebResourceRequest overload delegates here by default)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && url.startsWith(BridgeWebView.SCHEME)) {
            webView.handleUrl(url);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
