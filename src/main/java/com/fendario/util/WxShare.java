/*
 * Wraps a WeChat Open SDK IWXAPI, created in the constructor from APP_ID, for registering the app
 * and sending a web page link. shareUrl first checks that WeChat is installed and, if not, shows a
 * short toast and returns. Otherwise it wraps the URL, title and description in a media message
 * with no thumbnail and sends it to the scene given by wxType.
 */
package com.fendario.util;

import android.content.Context;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxShare {
	public static final String APP_ID = "YOUR_WX_APP_ID";

	private IWXAPI api;

	public WxShare(Context context) {
		this.api = WXAPIFactory.createWXAPI(context, APP_ID);
	}

	/**
	 * 将该app注册到微信
	 */
	public WxShare register() {
		api.registerApp(APP_ID);
		return this;
	}
	
	public void unregister(){
			api.unregisterApp();
	}

	public IWXAPI getApi() {
		return api;
	}
	
	
	public void shareUrl(Context ctx,String url,String title,String content,int wxType){
		if(!api.isWXAppInstalled()){
			Toast.makeText(ctx, "您还没有安装微信", Toast.LENGTH_SHORT).show();
			return;
		}
		WXWebpageObject webpage = new WXWebpageObject();
	    webpage.webpageUrl = url;
	    WXMediaMessage msg = new WXMediaMessage(webpage);
	    msg.title = title;
	    msg.description = content;
	    msg.setThumbImage(null);
	    SendMessageToWX.Req req = new SendMessageToWX.Req();
	    // The current time in milliseconds serves as the transaction id of the request.
	    req.transaction=String.valueOf(System.currentTimeMillis());
	    req.message = msg;
	    req.scene = wxType;
	    api.sendReq(req);
	}


	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

}
