/*
 * Checks that the manifest's launcher entry opens the login screen with its user name, password
 * and login button.
 */
package com.fendario.hawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherStartsTheLoginForm() throws Exception {
        // Robolectric creates the application class named in the manifest, so this checks that the
        // manifest names MyApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fendario.hawk");
        // The launcher is looked up from the intent rather than named, so the test follows the
        // manifest; asSubclass throws if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals(LoginActivity.class, activity.getClass());
        assertNotNull((EditText) activity.findViewById(R.id.et_user_name));
        assertNotNull((EditText) activity.findViewById(R.id.et_psw));
        assertEquals("登录", ((Button) activity.findViewById(R.id.btn_login)).getText().toString());
    }
}
