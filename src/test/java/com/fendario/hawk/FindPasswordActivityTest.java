package com.fendario.hawk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.ServerWebsite;
import com.fendario.util.customWidget.BannerWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordActivityTest {
    @Test
    public void theLoginScreenOpensTheServersForgetPasswordPage() {
        Application app = RuntimeEnvironment.getApplication();
        AccessSSOKeeper.init(app);
        ServerWebsite.setCustomServerWebsite(app, "http://school.cn:8080/");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_find_password).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(FindPasswordActivity.class.getName(), intent.getComponent().getClassName());
        FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, intent).setup().get();
        assertEquals("http://school.cn:8080/html/mobile/forgetPassword.html",
                shadowOf((WebView) find.findViewById(R.id.serverwebId)).getLastLoadedUrl());
        ((BannerWidget) find.findViewById(R.id.bannerId)).getImageId().performClick();
        assertTrue(find.isFinishing());
    }
}
