/*
 * Shows the server's forgot-password page in a WebView and lets that page call native code through
 * a JavaScriptinterface bridge named "android". Links the page opens are passed to
 * BrowserWebViewActivity.openForeign first, and load in this WebView only when that call returns
 * false.
 */
package com.fendario.hawk;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendario.config.ServerWebsite;
import com.fendario.hawk.application.BrowserWebViewActivity;
import com.fendario.util.customWidget.BannerWidget;

public class FindPasswordActivity extends BaseActivity {
	private WebView webviewId;
	private BannerWidget bannerWidget;
	public Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password);

		webviewId = findViewById(R.id.serverwebId);

		String url=ServerWebsite.getServerWebsite(this).replaceAll("/+$", "")+"/html/mobile/forgetPassword.html";
		webviewId.loadUrl(url);

		webviewId.setWebViewClient(new MyWebViewClient());

		// The page reaches the bridge methods as window.android.methodName().
		webviewId.addJavascriptInterface(new JavaScriptinterface(this, bannerWidget, handler, getCurrentUserKey(),webviewId), "android");
	
		bannerWidget = findViewById(R.id.bannerId);
		// Tapping the banner image closes this screen.
		bannerWidget.getImageId().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				FindPasswordActivity.this.finish();
				
			}
		});
		
		WebSettings webSettings = webviewId.getSettings();
		// JavaScript must stay enabled for the page to reach the "android" bridge.
		webSettings.setJavaScriptEnabled(true);//是否__支持JS__支持的话为true
		webSettings.setSavePassword(false);
		webSettings.setGeolocationEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(true); 				// 显示缩放按钮
		webSettings.setSupportZoom(true); 						// 支持缩放
		webSettings.setDisplayZoomControls(true);				//显示或隐藏浏览器缩放控件
		webSettings.setUseWideViewPort(true); //支持宽视口

		// 开启 database storage API 功能
		webSettings.setDatabaseEnabled(true);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class MyWebViewClient  extends  WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// When openForeign returns false, the URL loads in this same WebView. Returning true
			// stops the WebView from loading the URL on its own either way.
			if (!BrowserWebViewActivity.openForeign(FindPasswordActivity.this, ServerWebsite.getServerWebsite(FindPasswordActivity.this), url)) {
				view.loadUrl(url);
			}
			return  true;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


}
