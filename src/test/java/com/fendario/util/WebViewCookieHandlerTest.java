package com.fendario.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.junit.Test;

public class WebViewCookieHandlerTest {
    @Test
    public void onlyMatchingCookiesAreSent() {
        HttpUrl school = HttpUrl.get("http://school.cn/app/login.do");
        List<Cookie> cookies = new ArrayList<>();
        for (String header : new String[]{"SESSION=1; Path=/", "APP=2; Path=/app", "WEB=3; Path=/web", "SAFE=4; Secure"}) {
            cookies.add(Cookie.parse(school, header));
        }
        WebViewCookieHandler jar = new WebViewCookieHandler();
        jar.saveFromResponse(school, cookies);
        assertEquals("[SESSION=1; path=/, APP=2; path=/app]", jar.loadForRequest(HttpUrl.get("http://school.cn/app/index.do")).toString());
        assertEquals(0, jar.loadForRequest(HttpUrl.get("http://other.cn/app/index.do")).size());
    }
}
