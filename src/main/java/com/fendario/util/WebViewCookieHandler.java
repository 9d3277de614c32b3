package com.fendario.util;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Cookie jar that keeps the live cookies from responses in memory and also exposes the latest batch
 * through a static field that all instances share.
 */
public class WebViewCookieHandler implements CookieJar {

    private final List<Cookie> allCookies = new ArrayList<>();

    /**
     * Returns a new empty list, not null, before any cookies have been saved.
     */
    public static List<Cookie> getCookies() {
        return cookies == null ? new ArrayList<Cookie>() : cookies;
    }

    public static void setCookies(List<Cookie> cookies) {
        WebViewCookieHandler.cookies = cookies;
    }

    private static List<Cookie> cookies;


    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // Empty or null batches are ignored, so the static list keeps the previous non-empty
        // batch.
        if (cookies != null && cookies.size() > 0) {
            // A cookie replaces a held one with the same name, domain and path.
            for (Cookie cookie : cookies) {
                allCookies.removeIf(old -> old.name().equals(cookie.name()) && old.domain().equals(cookie.domain()) && old.path().equals(cookie.path()));
            }
            allCookies.addAll(cookies);
            setCookies(cookies);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        // Expired cookies (and those a server deleted by expiring them) are dropped.
        allCookies.removeIf(item -> item.expiresAt() <= System.currentTimeMillis());

        for (Cookie item : allCookies) {
            // Only cookies whose domain, path and secure rules match the request URL are sent.
            if (item.matches(url)) {
                result.add(item);
            }
        }
        return result;
    }


}
