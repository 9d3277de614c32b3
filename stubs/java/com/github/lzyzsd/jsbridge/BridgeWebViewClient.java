// Stand-in for the JsBridge library's BridgeWebViewClient: routes yy:// URLs to the bridge.
package com.github.lzyzsd.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null || !url.startsWith(BridgeWebView.SCHEME)) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        webView.handleUrl(url);
        return true;
    }
}
