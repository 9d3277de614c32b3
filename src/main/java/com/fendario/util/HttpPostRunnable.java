/*
 * Builds a form POST in the constructor and sends it in run, on whatever thread executes it; the
 * result goes to an HttpPostHandler. All requests share one OkHttp client. Its cookie jar sends
 * only the WebView cookies that match the URL and keeps nothing from responses.
 */
package com.fendario.util;

import android.content.Context;

import com.fendario.config.ServerWebsite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a form with login's cookies to website/module/action.do; the handler gets what 1 and the
 * JSON reply, -1 if the connection fails, -2 for a bad reply or URL.
 */
public class HttpPostRunnable implements Runnable {

    /**
     * One client serves every request, with a 15 s connect timeout and a 20 s read timeout. A
     * timeout surfaces as an IOException and so as what -1.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .cookieJar(new LoginCookies())
            .build();

    private static class LoginCookies implements CookieJar {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            // Cookie.matches checks the domain, the path and the secure flag, so only cookies
            // valid for this URL are sent.
            for (Cookie cookie : WebViewCookieHandler.getCookies()) {
                if (cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            return result;
        }
    }

    private final String url;
    private final FormBody.Builder form = new FormBody.Builder();
    private final HttpPostHandler handler;

    public HttpPostRunnable(String module, String action, Map<String, Object> params, String website,
                            Context context, HttpPostHandler handler) {
        String server = CommonUtil.isEmpty(website) ? ServerWebsite.getServerWebsite(context) : website;
        // Only one final slash is removed: server "S/" with module m and action a gives
        // "S/m/a.do".
        url = server.replaceFirst("/$", "") + "/" + module + "/" + action + ".do";
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // String.valueOf turns a null value into the text "null".
                form.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // Appended after the caller's fields. If the caller also passes a version field, both are
        // sent under the same name.
        form.add("version", RequestUtil.getVersionName(context));
        this.handler = handler;
    }

    @Override
    public void run() {
        try (Response response = client.newCall(new Request.Builder().url(url)
                .addHeader("Accept-Language", "zh-Hans-CN,zh-Hans;q=0.8")
                .addHeader("Accept", "*/*")
                .post(form.build()).build()).execute()) {
            // The status code is not checked. Any body that parses as a JSON object arrives as
            // what 1, and any other body arrives as -2.
            handler.sendMessage(handler.obtainMessage(1, new JSONObject(response.body().string())));
        } catch (IOException e) {
            handler.sendEmptyMessage(-1);
        } catch (JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from Request.Builder rejecting a malformed URL.
            handler.sendEmptyMessage(-2);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }
}
