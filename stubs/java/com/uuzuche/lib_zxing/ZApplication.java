// Stand-in for lib_zxing's ZApplication: a plain Application base class.
package com.uuzuche.lib_zxing;

import android.app.Application;

public class ZApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
