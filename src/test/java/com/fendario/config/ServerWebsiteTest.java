package com.fendario.config;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.fendario.common.AccessSSOKeeper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ServerWebsiteTest {
    @Test
    public void theServerListKeepsFirstOccurrencesInOrder() {
        Application app = RuntimeEnvironment.getApplication();
        AccessSSOKeeper.init(app);
        assertEquals(Collections.emptyList(), ServerWebsite.getCustomServerWebsiteList(app));
        ServerWebsite.setCustomServerWebsiteList(app, Arrays.asList("http://b", "http://a", "http://b", "http://c", "http://a"));
        assertEquals(Arrays.asList("http://b", "http://a", "http://c"), ServerWebsite.getCustomServerWebsiteList(app));
    }
}
