// Stand-in for the JsBridge library's DefaultHandler: used for unknown handler names.
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        // answer with null so the page's callback is not left waiting
        if (function != null) {
            function.onCallBack(null);
        }
    }
}
