/*
 * At application start-up, after the ZApplication setup, it initialises Umeng for phone devices
 * and then calls DebuggerUtils.checkDebuggableInNotDebugModel.
 */
package com.fendario.hawk;

import com.umeng.commonsdk.UMConfigure;
import com.uuzuche.lib_zxing.ZApplication;

public class MyApplication extends ZApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "");
        DebuggerUtils.checkDebuggableInNotDebugModel(getApplicationContext());
    }
}
