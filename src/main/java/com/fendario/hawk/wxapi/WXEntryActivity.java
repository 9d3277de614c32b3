/*
 * Reads the share details from the launching intent's extras and hands them to WxShare, then
 * finishes in every case.
 */
package com.fendario.hawk.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.fendario.util.WxShare;

/**
 * 没有界面：把网页传来的链接分享到微信后立即关闭。
 */
public class WXEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Intents without extras, or from any other source, only close the activity.
		if (bundle != null && "webView".equals(bundle.getString("comeFrom"))) {
			String url = bundle.getString("url");
			String title = bundle.getString("title");
			String description = bundle.getString("description");
			// A missing scene extra reads as 0.
			int scene = bundle.getInt("scene");
			new WxShare(this).register().shareUrl(this, url, title, description, scene);
		}
		finish();
	}
}
