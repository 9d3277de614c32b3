/*
 * Base activity that reports each resume and pause to MobclickAgent and reads the current user's
 * identity and key from local storage through AccessSSOKeeper.
 */
package com.fendario.hawk;

import android.app.Activity;
import android.os.Bundle;

import com.fendario.common.AccessSSOKeeper;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public String getUserIdentity() {
        // These keys must match the ones used wherever the values are written.
        return AccessSSOKeeper.readLocalFileInfo(this, "userIdentity");
    }

    public String getCurrentUserKey() {
        return AccessSSOKeeper.readLocalFileInfo(this, "userKey");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
}
}
