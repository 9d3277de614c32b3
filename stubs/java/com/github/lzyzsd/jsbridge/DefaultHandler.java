// Stand-in for the JsBridge library's DefaultHandler, used for unknown handler names: answers null.
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        // The library answers a fixed text here.
        function.onCallBack(null);
    }
}
