/*
 * Shows one web page in an in-app WebView with JavaScript and DOM storage enabled. It mirrors each
 * page title into the banner and closes from the banner image. openForeign lets other screens send
 * links on a different host here.
 */
package com.fendario.hawk.application;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendario.hawk.BaseActivity;
import com.fendario.hawk.R;
import com.fendario.util.customWidget.BannerWidget;

/**
 * 在应用内浏览 "browserUrl" 传入的网页，标题栏显示网页标题。
 */
public class BrowserWebViewActivity extends BaseActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		BannerWidget bannerWidget = findViewById(R.id.bannerId);
		webView = findViewById(R.id.browserWebView);
		bannerWidget.getImageId().setOnClickListener(v -> finish());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// 链接在本页内打开
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Runs each time a loaded page reports its title, so the banner also follows
				// navigation inside the page.
				bannerWidget.getBannerTitle().setText(title);
			}
		});
		// A missing or empty extra leaves the view blank without an error.
		String url = getIntent().getStringExtra("browserUrl");
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	/**
	 * 主机与 pageUrl 不同的网址在这个不带 JS 接口的页面中打开，返回 true；同一主机的返回 false，
	 * 由调用者在原页面中加载。
	 */
	public static boolean openForeign(Context context, String pageUrl, String url) {
		// TextUtils.equals treats two null hosts as equal, so two host-less addresses count as the
		// same host and return false.
		if (TextUtils.equals(Uri.parse(pageUrl).getHost(), Uri.parse(url).getHost())) {
			return false;
		}
		context.startActivity(new Intent(context, BrowserWebViewActivity.class).putExtra("browserUrl", url));
		return true;
	}

	// 返回键：网页能后退就后退，否则关闭
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
}
