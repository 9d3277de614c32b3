// Stand-in for the JsBridge library's CallBackFunction: delivers an answer to the other side.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
