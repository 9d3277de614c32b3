package com.fendario.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 接收 HttpPostRunnable 的回复，在主线程处理。
 * what 为 1 时 obj 是服务器返回的 org.json.JSONObject；-1（连接失败）和 -2（回复无法解析）时 obj 为 null。
 */
public abstract class HttpPostHandler extends Handler {

    public HttpPostHandler() {
        // Uses the main looper, so MyHandlerMethod may touch views whichever thread sent the
        // message.
        super(Looper.getMainLooper());
    }

    /**
     * Every message, failures included, reaches MyHandlerMethod, so callers can reset their state
     * on a failed reply too.
     */
    @Override
    public void handleMessage(Message msg) {
        MyHandlerMethod(msg);
    }

    public abstract void MyHandlerMethod(Message msg);
}
