package com.fendario.hawk.application;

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
		BannerWidget bannerWidget = (BannerWidget) findViewById(R.id.bannerId);
		webView = (WebView) findViewById(R.id.browserWebView);
		bannerWidget.getImageId().setOnClickListener(v -> finish());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// 链接在本页内打开
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				bannerWidget.getBannerTitle().setText(title);
			}
		});
		String url = getIntent().getStringExtra("browserUrl");
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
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
