/*
 * Login screen. On start it asks for storage permission, reads the saved server address, and
 * refills the name, password and school labels from values kept through AccessSSOKeeper. The login
 * button checks the inputs and stores them. It then calls login(), which posts the name and a
 * Base64 form of the password to the server's appLogin/login.do with OkHttp. LoginHandler turns
 * the JSON reply into either an error toast or a web address that opens AppWebView. The fields
 * customWebsite, loginName and password are shared along this path: the click handler sets the
 * last two before login() reads them, and the handler rebuilds customWebsite from storage before
 * adding to it.
 */
package com.fendario.hawk;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.ServerWebsite;
import com.fendario.hawk.application.AppWebView;

import com.fendario.util.CommonUtil;
import com.fendario.util.HttpPostHandler;
import com.fendario.util.HttpPostRunnable;
import com.fendario.util.WebViewCookieHandler;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity{
	
	private EditText et_loginName;
	private EditText et_userPassword;
	Button btn_login;
	TextView tv_set_server;
	TextView tv_school;
	/**
	 * Server base address read from storage in onCreate. On a successful login it is replaced by
	 * the full page URL that is handed to AppWebView.
	 */
	String customWebsite;
	/**
	 * Set by the login click handler just before login() runs; login() and MyHandlerMethod read
	 * these values rather than the text boxes.
	 */
	String loginName;
	String password;
	private File file ; 
	private String updateAddress;
	private ProgressDialog pd;
	private String serverVersion;
	
	/**
	 * Server errorCode values that MyHandlerMethod maps to messages; 9 is the locked-account case.
	 */
	final public static int  LOGIN_ERR_USERPWD_ERROR = 3;
	final public static int  LOGIN_ERR_USER_DISABLED = 6;
	final public static int  LOGIN_ERR_USER_UNAUDIT = 7;
	final public static int  LOGIN_ERR_ENTERPRISE_UNAUDIT = 8;
	final public static int  LOGIN_ERR_USERPWD_ERROR2 = 9;
	String imeiCode;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private SVProgressHUD mSVProgressHUD;
    /**
     * Both permissions are requested together, but getPermission only checks the write permission
     * to decide whether to ask.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
        mSVProgressHUD = new SVProgressHUD(this);

        // Runtime permission requests exist only from Android 6.0 (API 23), so older devices skip
        // the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getPermission();
        }
		// This is read once here, so a login click in this instance uses the address saved before
		// the screen opened.
		customWebsite = AccessSSOKeeper.readLocalFileInfo(getApplicationContext(), ServerWebsite.CUSTOM_WEBSITE);
		initView();
		if(!HttpPostRunnable.isNetworkAvailable(this)){
			Toast.makeText(LoginActivity.this, "网络连接不可用", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void initView() {
		
		//登陆认证
		et_loginName = findViewById(R.id.et_user_name);
		et_userPassword = findViewById(R.id.et_psw);
        btn_login = findViewById(R.id.btn_login);
        tv_set_server = findViewById(R.id.tv_set_server);
        tv_school = findViewById(R.id.tv_school);
        // Restores the values saved by the click handlers; missing or empty entries leave the
        // boxes blank.
        String savedloginName = AccessSSOKeeper.readLocalFileInfo(this, "loginName");
        if(!TextUtils.isEmpty(savedloginName)){
        	et_loginName.setText(savedloginName);
        }
        String savedUserPwd = AccessSSOKeeper.readLocalFileInfo(this, "userPwd");
        if(!TextUtils.isEmpty(savedUserPwd)){
        	et_userPassword.setText(savedUserPwd);
        }

        String schoolName = AccessSSOKeeper.readLocalFileInfo(this, "schoolName");
        String appName = AccessSSOKeeper.readLocalFileInfo(this, "appName");
        // Without a saved school, both labels prompt the user to pick one; otherwise the server
        // label shows "school | app".
        if(TextUtils.isEmpty(schoolName)){
        	tv_school.setText("所在学校:");
        	tv_set_server.setText("选择学校");
        }else{
        	String schoolAndApp = schoolName+" | "+appName;
        	tv_set_server.setText(schoolAndApp);
        }
		btn_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LoginActivity.this, "btn_login");
		        loginName = et_loginName.getText().toString().trim();
				password = et_userPassword.getText().toString().trim();
                //存储用户名和密码
                AccessSSOKeeper.writeLocalFileInfo(LoginActivity.this, "loginName", loginName);
                AccessSSOKeeper.writeLocalFileInfo(LoginActivity.this, "userPwd", password);
                if (TextUtils.isEmpty(loginName)) {
					Toast.makeText(LoginActivity.this, "请输入用户名", Toast.LENGTH_SHORT).show();
					return;
				}
				if (TextUtils.isEmpty(password)) {
					Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
					return;
				}
				// A missing server address gets a different message depending on whether a school
				// name was saved: with a school the address is faulty, without one the user still
				// has to choose.
				if(TextUtils.isEmpty(customWebsite)){
					String schoolName = AccessSSOKeeper.readLocalFileInfo(LoginActivity.this, "schoolName");
					String msg;
					if(!TextUtils.isEmpty(schoolName)){
						msg = "服务器地址出错,请联系管理员！" ;
					}else{
						msg = "请选择学校";
					}
					Toast.makeText(LoginActivity.this, msg , Toast.LENGTH_SHORT).show();
					return;
				}
				login();
			}
		});
		tv_set_server.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LoginActivity.this, "tv_set_server");
				//存储用户名和密码
				AccessSSOKeeper.writeLocalFileInfo(LoginActivity.this, "loginName", et_loginName.getText().toString());
				AccessSSOKeeper.writeLocalFileInfo(LoginActivity.this, "userPwd", et_userPassword.getText().toString());
                // The current typed values were saved just above, so initView can restore them
                // when this screen is created again after the school choice.
                Intent intent = new Intent(LoginActivity.this,ChooseSchoolActivity.class);
                startActivity(intent);
				finish();
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
		findViewById(R.id.tv_find_password).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, FindPasswordActivity.class));
			}
		});
	}

    /**
     * Asks only when the write permission is not granted; the result arrives in
     * onRequestPermissionsResult with request code 1.
     */
    private void getPermission() {
        int permission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
	 * 登录
	 */
	private void login() {
		if(!CommonUtil.isEmpty(customWebsite)){
			final LoginHandler loginHandler = new LoginHandler();
			// The password is sent Base64-encoded with Base64.DEFAULT, which appends a line break;
			// the login name is sent as typed.
			String passWord = Base64.encodeToString(password.getBytes(), Base64.DEFAULT);
			WebViewCookieHandler cookieJar = new WebViewCookieHandler();
			OkHttpClient okHttpClient = new OkHttpClient.Builder()
					.connectTimeout(15, TimeUnit.SECONDS)
					.readTimeout(20, TimeUnit.SECONDS)
					.cookieJar(cookieJar)
					.build();
			RequestBody requestBody = new FormBody.Builder().add("loginName", loginName).add("password", passWord).build();
			String url = customWebsite.endsWith("/")?customWebsite+"appLogin/login.do":customWebsite +"/appLogin/login.do";
			
			// Any cookies in the reply are kept in the WebViewCookieHandler jar set on this
			// client.
			final Call call = okHttpClient.newCall(new Request.Builder().url(url).addHeader("Accept-Language", "zh-Hans-CN,zh-Hans;q=0.8").addHeader("Accept", "*/*").post(requestBody).build());
	        // The progress HUD stays up until LoginHandler.handleMessage dismisses it, so every
	        // outcome must send a message.
	        mSVProgressHUD.showWithStatus("登录中...");
			// OkHttp runs both callbacks on its own worker thread, not the UI thread.
			call.enqueue(new okhttp3.Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					// A network failure or a timeout after 15 s connect or 20 s read sends what
					// -1, which shows the timeout toast.
					loginHandler.sendEmptyMessage(-1);//链接超时
				}
				@Override
				public void onResponse(Call call, final Response response)
						throws IOException {
					if(response!=null){
						// The body is read here on the worker thread because string() blocks; only
						// the parsing is posted to the UI thread.
						final String result = response.body().string();
						LoginActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {

									JSONObject jsonObject = new JSONObject(result);
									Message msg = loginHandler.obtainMessage();
									msg.obj = jsonObject;
									loginHandler.sendMessage(msg);
								} catch (JSONException e) {
									// A reply that is not JSON, such as an HTML error page, is
									// treated the same as a timeout.
									loginHandler.sendEmptyMessage(-1);//链接超时
									e.printStackTrace();
								}
							}
						});

					}
				}
			});
		}
	}
	
	/**
	 * Receives either what -1 for a failure, or a message with what 0 carrying the parsed JSON in
	 * obj.
	 */
	private final class LoginHandler extends HttpPostHandler{
		@Override
		public void handleMessage(Message msg) {
            // The HUD is dismissed first so it closes whatever the outcome.
            mSVProgressHUD.dismissImmediately();
            switch (msg.what) {
			case -1:
                Toast.makeText(LoginActivity.this, "连接超时，请检查网络连接或服务器地址", Toast.LENGTH_SHORT).show();
                AccessSSOKeeper.writeLocalFileInfo(LoginActivity.this,"isLogin", "false");
				break;
				case -2:
                    Toast.makeText(LoginActivity.this, "网络不畅,请检查网络！", Toast.LENGTH_SHORT).show();
					break;
			// The JSON reply messages keep the default what of 0 and so reach this branch.
			default:
				super.handleMessage(msg);
				break;
			}
		}

		@Override
		public void MyHandlerMethod(Message msg) {
			// Expects the JSONObject that login() put in obj. A reply without a "success" key
			// produces no toast and no navigation.
			JSONObject jsonObject = (JSONObject) msg.obj;
            if(jsonObject!=null){
                try {
                    if (jsonObject.has("success")) {
                        if (jsonObject.getBoolean("success")) {
                            // "data" holds a nested JSON string with optional "index" and
                            // "userKey" entries.
                            String data = jsonObject.getString("data");
                            JSONObject dataObject = new JSONObject(data);
                            //存储用户名和密码
                            AccessSSOKeeper.writeLocalFileInfo(LoginActivity.this, "loginName", loginName);
                            AccessSSOKeeper.writeLocalFileInfo(LoginActivity.this, "userPwd", password);
                            // Re-reads the base address so repeated logins do not keep appending
                            // to a URL built earlier.
                            customWebsite = AccessSSOKeeper.readLocalFileInfo(getApplicationContext(), ServerWebsite.CUSTOM_WEBSITE);
                            if (customWebsite != null) {
                                Intent intent = new Intent(LoginActivity.this, AppWebView.class);
                                if(dataObject.has("index")){
                                    String index = dataObject.getString("index");
                                    if(index!=null){
                                        if(customWebsite.endsWith("/")&&index.startsWith("/")){
                                            index = index.substring(1);
                                        }else if((!customWebsite.endsWith("/")) &&(!index.startsWith("/"))){
                                            customWebsite += "/";
                                        }
                                        if(!index.endsWith("?")){
                                            index += "?";
                                        }
                                        customWebsite += index;
                                    }
                                }else{
                                    String appCode = AccessSSOKeeper.readLocalFileInfo(LoginActivity.this, "appCode");
                                    // Without an index, the page path depends on the stored
                                    // appCode. Any code other than "100" or "101" leaves only the
                                    // base address.
                                    if(appCode!=null &&appCode.equals("100")){
                                        customWebsite += "/app/appView.do?feature=appHawk&action=myAssignments";
                                    }else if("101".equals(appCode)){
                                        customWebsite += "/weChat/weChatView.do?";
                                    }
                                }
                                // Adds native=true with the right separator: after a trailing "?",
                                // as a new query with "?", or with "&" when a query already
                                // exists. For appCode "100" this gives
                                // "...action=myAssignments&native=true".
                                if(customWebsite.endsWith("?")){
                                    customWebsite += "native=true";
                                }else if(!customWebsite.contains("?")){
                                    customWebsite += "?native=true";
                                }else{
                                    customWebsite += "&native=true";
                                }
                                // The login flag is set to "true" only when the reply carries a
                                // userKey; the key is also added as a query parameter.
                                if(dataObject.has("userKey")){
                                    String userKey = dataObject.getString("userKey");
                                    customWebsite+="&userKey="+userKey;
                                    AccessSSOKeeper.writeLocalFileInfo(LoginActivity.this,"userKey", userKey);
                                    AccessSSOKeeper.writeLocalFileInfo(LoginActivity.this,"isLogin", "true");
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("webUrl", customWebsite);
                                intent.putExtras(bundle);
                                // The final URL is stored as well as passed, and this screen
                                // finishes so Back does not return to it.
                                AccessSSOKeeper.writeLocalFileInfo(LoginActivity.this,"webUrl",customWebsite);
                                startActivity(intent);
                                finish();
                                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                            }
                        } else {
                            mSVProgressHUD.dismissImmediately();
                            String errorMsg = "";
                            // An errorCode outside the five constants leaves errorMsg empty, so
                            // the toast shows blank text. The fixed failure text is used only when
                            // no code is sent.
                            if (jsonObject.has("errorCode")){
                                int errorCode = jsonObject.getInt("errorCode");
                                switch (errorCode){
                                    case LOGIN_ERR_USER_DISABLED:
                                        errorMsg += "用户未启用";
                                        break;
                                    case LOGIN_ERR_USERPWD_ERROR:
                                        errorMsg += "用户名或密码错误";
                                        break;
                                    case LOGIN_ERR_USER_UNAUDIT:
                                        errorMsg += "用户未通过审核";
                                        break;
                                    case LOGIN_ERR_ENTERPRISE_UNAUDIT:
                                        errorMsg += "企业未通过审核";
                                        break;
                                    case LOGIN_ERR_USERPWD_ERROR2:
                                        errorMsg += "用戶名或密码多次输入错误，账号已被锁定，请联系管理员解锁！";
                                        break;
                                }
                            }else {
                                errorMsg = "登录失败";
                            }
                            Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
		}
		
	}

	// 点击编辑框以外区域时隐藏软键盘

	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each touch-down outside the focused EditText, the soft keyboard is hidden. The event
		// is still passed on, so the touched view receives it as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	/**
	 * Returns true only when the focused view is an EditText and the touch lies outside its window
	 * bounds. For example, a box at left 40, top 200 and 600×100 in size ends at y 300, so a touch
	 * at (300, 350) returns true. The comparisons are strict, so a touch exactly on the border
	 * also counts as outside.
	 */
	public boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] l = { 0, 0 };
			v.getLocationInWindow(l);
			int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
					+ v.getWidth();
			return !(event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom);
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Neither branch acts on the result, so denied storage permission is not reported here.
		switch (requestCode) {
			case 2:
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
