package com.fendario.hawk.application;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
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
	private BannerWidget bannerWidget;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		bannerWidget = (BannerWidget) findViewById(R.id.bannerId);
		webView = (WebView) findViewById(R.id.browserWebView);
		bannerWidget.getImageId().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				//标题改变时将自动刷进标题
				bannerWidget.getBannerTitle().setText(title);
			}
		});
		String url = getIntent().getStringExtra("browserUrl");
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	// 网页能后退就后退，否则关闭
	private void goBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
}
