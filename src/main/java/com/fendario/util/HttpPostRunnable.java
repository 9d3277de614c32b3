package com.fendario.util;

import android.content.Context;
import android.os.Message;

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
 * 向 website/module/action.do 提交表单，带上登录时保存的 cookie，把回复交给 handler：
 * what 1 为 JSON 回复（obj 为 JSONObject），-1 为连接失败，-2 为回复无法解析或地址错误。
 */
public class HttpPostRunnable implements Runnable {

    public static final int MSG_SUCCESS = 1;
    public static final int MSG_CONNECT_FAILED = -1;
    public static final int MSG_BAD_REPLY = -2;

    /**
     * Shared client; its cookie jar reads the cookies that login saved on every request, so a new
     * login is picked up without rebuilding the client.
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> result = new ArrayList<>();
                    for (Cookie cookie : WebViewCookieHandler.getCookies()) {
                        if (cookie.matches(url)) {
                            result.add(cookie);
                        }
                    }
                    return result;
                }
            })
            .build();

    private final String module;
    private final String action;
    private final Map<String, Object> params;
    private final String website;
    private final Context context;
    private final HttpPostHandler handler;

    public HttpPostRunnable(String module, String action, Map<String, Object> params, String website,
                            Context context, HttpPostHandler handler) {
        this.module = module;
        this.action = action;
        this.params = params;
        this.website = website;
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        int what;
        JSONObject jsonObject = null;
        try {
            String server = CommonUtil.isEmpty(website) ? ServerWebsite.getServerWebsite(context) : website;
            String path = module + "/" + action + ".do";
            String url = server.endsWith("/") ? server + path : server + "/" + path;

            FormBody.Builder formBuilder = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    formBuilder.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            if (params == null || !params.containsKey("version")) {
                formBuilder.add("version", RequestUtil.getVersionName(context));
            }
            Request request = new Request.Builder().url(url)
                    .addHeader("Accept-Language", "zh-Hans-CN,zh-Hans;q=0.8")
                    .addHeader("Accept", "*/*")
                    .post(formBuilder.build()).build();
            try (Response response = okHttpClient.newCall(request).execute()) {
                jsonObject = new JSONObject(response.body().string());
                what = MSG_SUCCESS;
            }
        } catch (IOException e) {
            what = MSG_CONNECT_FAILED;//链接超时
        } catch (JSONException | IllegalArgumentException e) {
            what = MSG_BAD_REPLY;//回复无法解析或地址错误
        }
        Message msg = handler.obtainMessage(what, jsonObject);
        handler.sendMessage(msg);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }
}
