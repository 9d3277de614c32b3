/*
 * Hosts a bridge-enabled WebView that loads the URL passed in the "webUrl" extra, copies cookies
 * held by WebViewCookieHandler into the WebView cookie store before page and resource loads, and
 * answers page scripts through named JsBridge handlers for logout, QR scanning, location, sharing,
 * live video, status bar colour and version checks. File inputs on the page go from
 * MyWebChromeClient into a fresh UploadHandler, which starts a picker or capture activity under
 * request code Controller.FILE_SELECTED; onActivityResult then passes the picked URIs to the
 * pending ValueCallback. Results that arrive later, such as QR scans and location fixes, find the
 * waiting bridge callback in jsBridgeResultCallBacks by handler name. On start, a version check
 * runs; accepting an update starts and binds DownloadService, and when the service reports
 * progress 100 the APK install flow runs, with an unknown-sources permission step on Android O and
 * above.
 */
package com.fendario.hawk.application;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.svprogresshud.SVProgressHUD;
import com.fendario.common.AccessSSOKeeper;
import com.fendario.hawk.AppLocation;
import com.fendario.hawk.BaseActivity;
import com.fendario.hawk.JavaScriptinterface;
import com.fendario.hawk.LoginActivity;
import com.fendario.hawk.R;
import com.fendario.hawk.download.DownloadService;
import com.fendario.hawk.download.ProgressListener;
import com.fendario.hawk.live.PullPlayerActivity;
import com.fendario.hawk.live.PushFlowActivity;
import com.fendario.hawk.wxapi.WXEntryActivity;
import com.fendario.util.CommonUtil;
import com.fendario.util.HttpPostHandler;
import com.fendario.util.HttpPostRunnable;
import com.fendario.util.NetworkUtil;
import com.fendario.util.RequestUtil;
import com.fendario.util.ThreadPoolUtils;
import com.fendario.util.WebViewCookieHandler;
import com.fendario.util.customWidget.BannerWidget;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;
import com.umeng.analytics.MobclickAgent;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import org.json.JSONException;

/**
 * Activity whose fields are shared state for its inner WebView client, chrome client, upload
 * handler and bridge handlers; each numeric request code below is matched again in
 * onActivityResult or onRequestPermissionsResult, so a code must not be changed in one place only.
 */
public class AppWebView extends BaseActivity{

    /**
     * Request code for CaptureActivity; the RESULT_CODE branch of onActivityResult reads
     * "result_type" and "result_string" from the returned extras and answers the stored
     * "app_qrCodeScan" callback.
     */
    public static final int RESULT_CODE = 22;
    /**
     * Permission request code for the camera before a QR scan; on a grant,
     * onRequestPermissionsResult starts CaptureActivity under RESULT_CODE.
     */
    public static final int REQUEST_CODE = 12;

    /**
     * Request code matched in onActivityResult: when the returned extras have result_type 1, the
     * WebView navigates to "result_string".
     */
    public static final int SIGN_REQUEST_CODE = 333;
    /**
     * The one bridge WebView of this activity; onPageStarted, showErrorPage and the custom-view
     * callbacks move it in and out of its parent layout.
     */
    private BridgeWebView webviewId;
    private String webUrl;

    /**
     * Pending single-file callback from the older openFileChooser path; while it is non-null a new
     * single-file request is ignored, and onActivityResult clears it after delivering a result.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Pending multi-file callback from onShowFileChooser; it is cleared after delivery in
     * onActivityResultAboveL, or after null is delivered when the capture permissions are denied.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Replaced by a new UploadHandler on every chooser request, so onActivityResult and
     * onRequestPermissionsResult always act on the handler of the latest request.
     */
    private UploadHandler mUploadHandler;


    /**
     * Full-screen view handed over by onShowCustomView; non-null while it is shown, which makes a
     * second show request be turned down and lets onHideCustomView know there is something to
     * undo.
     */
    private View myView = null;
    /**
     * Created on the thread that builds the activity and handed to JavaScriptinterface so that
     * code can post work back to it.
     */
    public Handler handler = new Handler();// 主线程中的hanlder
    /**
     * Parent layout of the WebView; onPageStarted and showErrorPage empty it and add either the
     * WebView or the error view, so it holds one child at a time in those paths.
     */
    private RelativeLayout webParentView;
    /**
     * Callback received with the full-screen view; onHideCustomView calls it to tell the WebView
     * the view is gone.
     */
    private WebChromeClient.CustomViewCallback myCallBack = null;
    private BannerWidget bannerWidget;
    /**
     * Bridge callbacks waiting for a later result, keyed by handler name ("app_qrCodeScan",
     * "app_getLocation"); one slot per name, so a second request under the same name replaces the
     * stored callback, and each answering path removes the entry after calling it.
     */
    Map<String,CallBackFunction> jsBridgeResultCallBacks = new HashMap<>();

    /**
     * Set by the enable/disable back bridge handlers; when true and the stored appCode is not
     * "100", the Back key sends a "goBack" call to the page instead of starting the exit sequence.
     */
    private boolean canBack = false;
    /**
     * Once app_checkVersion sets this to true it stays true for the life of the activity, so every
     * later response from this activity skips the ignoredVersion check and shows the up-to-date
     * toast.
     */
    private boolean isCheckedVersion;//是不是手动验证版本,如果是,不需要验证忽略版本
    /**
     * Set by showErrorPage and reset by onPageStarted; onPageFinished clears failedUrl only while
     * this is false.
     */
    private boolean mErrorShowing;
    /**
     * Time in milliseconds of the last Back press that showed the exit toast; goOut compares the
     * current time with it to spot a second press.
     */
    protected long exitTime;

    /**
     * Always created, but added inside the WebView only when appCode is "100"; onProgressChanged
     * updates it in either case.
     */
    private ProgressBar mProgressBar;
    /**
     * Holds the most recent pop-up WebView made by onCreateWindow; it is never attached to the
     * layout.
     */
    private WebView newWebView;

    /**
     * Error layout inflated once by initErrorPage and shown by showErrorPage in place of the
     * WebView.
     */
    private View mErrorView;
    /**
     * URL that failed with a network error; the reload button loads it, or loads webUrl when it is
     * null.
     */
    private String failedUrl;

    /**
     * Location manager from the Tencent SDK, fetched in getPermission and fetched again in
     * getCurrentLocation if still null.
     */
    private TencentLocationManager mLocationManager;


    //version verify
    private String updateAddress;
    /**
     * serverVersion and updateAddress are filled by VersionHandler from the server reply and read
     * later by the storage-permission result, by updateSoft and by installAPK's file-name
     * fallback.
     */
    private String serverVersion;

    /**
     * Null until the service connects; updateSoft starts a download only when this is set and the
     * bind succeeded.
     */
    private DownloadService.DownloadBinder downloadBinder;
    /**
     * Result of bindService in onCreate; onDestroy unbinds only when it is true and resets it
     * first so the unbind runs once.
     */
    private boolean isBindService = false;
    /**
     * On connect, stores the binder and registers a progress listener with it, passing this
     * activity as the second argument, so download progress reaches updateProcessBuilder;
     * disconnect does nothing and leaves downloadBinder as it was.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadBinder = (DownloadService.DownloadBinder) service;
            downloadBinder.setProgressListenerInBinder(new ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    updateProcessBuilder(progress);
                }
            },AppWebView.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        // Acts only on a progress value of exactly 100, which starts the install check in
        // checkAndroidVersion; every lower value is ignored.
        public void updateProcessBuilder(int progress) {
            if (progress == 100) {
                checkAndroidVersion();
            }
        }
    };

    /**
     * Loading overlay shown by onPageStarted and dismissed by onPageFinished or by the
     * network-error branch of onReceivedError.
     */
    private SVProgressHUD mSVProgressHUD;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("errVmessage","I`m test message == "+savedInstanceState);
        setContentView(R.layout.activity_appwebview);
        mSVProgressHUD = new SVProgressHUD(this);
        // CookieSyncManager.getInstance throws IllegalStateException unless createInstance ran
        // first, and syncCookie calls getInstance on API levels up to LOLLIPOP.
        CookieSyncManager.createInstance(this);
        initView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            webviewSetPath(this);
        }
        webviewId.setDefaultHandler(new DefaultHandler());
        registerHandler();
        // With no extras, webUrl stays null; syncCookie then copies no cookies, because it checks
        // for a null URL before parsing.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            webUrl = data.getString("webUrl");
        }
        // Copies matching cookies for the start URL into the WebView store before the first load.
        syncCookie(this, webUrl);
        webviewId.loadUrl(webUrl);
        webviewId.setWebViewClient(new MyWebViewClient(webviewId));

        bannerWidget = findViewById(R.id.bannerId);
        webviewId.setWebChromeClient(new MyWebChromeClient());
        // Exposes JavaScriptinterface to page scripts as window.android; the "userKey" value is
        // read from local storage once here, when the activity is created.
        webviewId.addJavascriptInterface(new JavaScriptinterface(this, bannerWidget, handler, AccessSSOKeeper.readLocalFileInfo(this, "userKey"),webviewId), "android");
        // Downloads are not saved in the app: the URL goes to any browsable ACTION_VIEW handler,
        // and an analytics event is counted.
        webviewId.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                MobclickAgent.onEvent(AppWebView.this,"app_download");
            }
        });

        WebSettings webSetting = webviewId.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setSupportZoom(true);
        webSetting.setDisplayZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setDatabaseEnabled(true);
        // Geolocation data is kept in the app-private "database" directory.
        webSetting.setGeolocationDatabasePath(this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        webSetting.setSavePassword(false);

        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        // Together with multiple-window support, lets window.open and target=_blank links reach
        // MyWebChromeClient.onCreateWindow.
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, HTTP sub-resources inside an HTTPS page are blocked.
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // BIND_AUTO_CREATE creates DownloadService if it is not running; downloadBinder is filled
        // only later, when serviceConnection reports the connection.
        isBindService = bindService(new Intent(AppWebView.this, DownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Automatic check at start: isCheckedVersion is still false, so VersionHandler respects a
        // stored ignoredVersion and does not show the up-to-date toast.
        if (NetworkUtil.isNetworkAvailable(this)) {
            VersionHandler handler = new VersionHandler();
            ThreadPoolUtils.execute(new HttpPostRunnable("appLogin", "checkVersion", null, null, AppWebView.this, handler));
        }

        getPermission();
    }

    /**
     * On Android M and above, asks for both location permissions with code 1 when either one is
     * missing; the code-1 result branch only shows a toast on denial. The location manager is
     * fetched whether or not permission is granted.
     */
    private void getPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(AppWebView.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
        mLocationManager = TencentLocationManager.getInstance(this);
    }

    /**
     * Finds the bridge WebView and its parent, builds an 8-pixel-high horizontal progress bar with
     * the app drawable, attaches it only when the stored appCode is "100", and prepares the error
     * view.
     */
    private void initView(){
        webviewId = findViewById(R.id.bridgeWebView);
        webParentView = (RelativeLayout) webviewId.getParent();
        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 8));
        Drawable drawable = getResources().getDrawable(R.drawable.progress_bar_states);
        mProgressBar.setProgressDrawable(drawable);
        String appCode = AccessSSOKeeper.readLocalFileInfo(this,"appCode");
        if(!TextUtils.isEmpty(appCode)){
            if("100".equals(appCode)){
                webviewId.addView(mProgressBar);
            }
        }
        initErrorPage();
    }

    /**
     * Idempotent: the null check means the error layout and its reload listener are built once per
     * activity.
     */
    private void initErrorPage() {
        if (mErrorView == null) {
            mErrorView = View.inflate(this, R.layout.layout_error, null);
            LinearLayout layout = mErrorView.findViewById(R.id.layout_error);
            TextView reloadBtn = layout.findViewById(R.id.tv_reload);
            reloadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retries the URL that failed; when no failure was recorded, reloads the start
                    // URL.
                    if (failedUrl != null) {
                        webviewId.loadUrl(failedUrl);
                    } else {
                        webviewId.loadUrl(webUrl);
                    }
                }
            });
            // Registering a click listener, even a null one, marks the view clickable, so taps on
            // the error page outside the reload button are consumed by it and do not reach views
            // behind.
            mErrorView.setOnClickListener(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String appCode = AccessSSOKeeper.readLocalFileInfo(this,"appCode");
            if(!TextUtils.isEmpty(appCode) && "100".equals(appCode)){
                if (webviewId.canGoBack()) {
                    webviewId.goBack();
                }else {
                    goOut();
                }
            }else {
                if(canBack){
                    webviewId.callHandler("goBack", "", new CallBackFunction() {
                        @Override
                        public void onCallBack(String s) {

                        }
                    });
                }else {
                    goOut();
                }
            }
            // Every Back press is consumed here, so the default Activity back behaviour never
            // runs; other keys go to the superclass.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Exit needs two presses within 2000 ms. Example: exitTime 0, press at t=10000 gives 10000 >
     * 2000, so the toast shows and exitTime becomes 10000; a press at 11500 gives 1500, so the app
     * exits; a press at 12500 would give 2500 and show the toast again.
     */
    private void goOut(){
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            MobclickAgent.onKillProcess(this);
            // finish alone would close only this activity; System.exit ends the whole process
            // after the analytics SDK has been told the process is ending.
            System.exit(0);
        }
    }

    /**
     * For each cookie held by WebViewCookieHandler that okhttp's Cookie.matches accepts for the
     * URL (domain, path and secure rules), writes a plain name=value pair into the WebView
     * CookieManager. Domain, path and expiry attributes are not carried over, so the WebView sets
     * them from the URL it is given.
     */
    public void syncCookie(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        List<Cookie> cookies = WebViewCookieHandler.getCookies();
        for (Cookie cookie : cookies) {
            // HttpUrl.parse returns null for anything that is not an http or https URL, such as
            // about:blank or the bridge's "yy" URLs, so such URLs copy no cookies.
            if(url != null && HttpUrl.parse(url) != null){
                if (cookie.matches(HttpUrl.parse(url))) {
                    cookieManager.setCookie(url, String.format("%s=%s", cookie.name(), cookie.value()));
                }
            }
        }
        // API 21 and below persist through the older CookieSyncManager; newer levels call
        // CookieManager.flush to write the store to disk.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Detaches the WebView from its parent and removes its child views before destroy, so no
     * layout still holds a destroyed view; then unbinds from and stops DownloadService, which ends
     * the service even if it was also started.
     */
    @Override
    public void onDestroy() {
        if (webviewId != null) {
            ViewGroup parent = (ViewGroup) webviewId.getParent();
            if (parent != null) {
                parent.removeView(webviewId);
            }
            webviewId.removeAllViews();
            webviewId.destroy();
        }
        if(isBindService){
            isBindService = false;
            unbindService(serviceConnection);
        }
        stopService(new Intent(AppWebView.this,DownloadService.class));
        super.onDestroy();
    }


    /**
     * Turns a page's file-input request into an intent for a camera, camcorder, sound recorder or
     * content picker, launched for Controller.FILE_SELECTED; it remembers where a camera photo
     * will be written, because the result has to be found from that later.
     */
    class UploadHandler {

        /**
         * Gives access to the host activity for startActivityForResult and toasts.
         */
        private Controller mController;
        /**
         * Path of the photo file planned by createCameraIntent below Android Q; reset to null at
         * the start of every chooser request.
         */
        private String mCameraFilePath;
        private boolean mCaughtActivityNotFoundException;

        public UploadHandler(Controller controller) {
            mController = controller;

        }

        public String getFilePath() {
            return mCameraFilePath;
        }
        /**
         * MediaStore row created by createCameraIntent on Android Q and above as the camera's
         * output target; each chooser request makes a new UploadHandler, so this starts out null
         * per request.
         */
        Uri mCameraUri;

        /**
         * 5.0以上系统回调
         */
        private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
            if (requestCode != Controller.FILE_SELECTED || uploadMessageAboveL == null)
                return;
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                // Capture intents given EXTRA_OUTPUT commonly return no data intent, so the output
                // location chosen when the intent was built is the only way to find the photo.
                if (data == null) {
                    if(mCameraFilePath!=null){
                        File f = new File(mCameraFilePath);
                        // If the camera wrote nothing to the planned path, results stays null and
                        // the page gets no file.
                        if(f.exists()){
                            results = new Uri[]{Uri.fromFile(f)};
                        }
                    }
                    else if(mCameraUri != null)
                        results = new Uri[]{mCameraUri};
                }else {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();

                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }

                    // Checked after the clip data, so a single data URI wins over a clip when both
                    // are present.
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
            }
            // Clearing the field after delivery is what lets openFileChoosers accept the next
            // request, since it returns early while a callback is pending.
            uploadMessageAboveL.onReceiveValue(results);
            uploadMessageAboveL = null;
        }

        /**
         * Web端调用单文件上传, 根据接受的类型分别调用相机,文件管理器, 视频采集, 录音机
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

            // A request that arrives while another single-file callback is pending is ignored; the
            // pending one stays in place.
            if (uploadMessage != null) {
                return;
            }

            uploadMessage = uploadMsg;
            String[] types = acceptType.split(";");

            String mType = types[0];
            String mCapture;
            if(capture.length() > 0){
                mCapture = capture;
            }else{
                mCapture = "filesystem";
            }

            if(mCapture.equals("filesystem")){
                for (String type : types) {
                    String[] array = type.split("=");
                    if (array.length == 2) {
                        if ("capture".equals(array[0])) {
                            mCapture = array[1];
                        }
                    }
                }
            }

            // Cleared so onActivityResultAboveL cannot pick up a photo path from an earlier
            // request when no camera intent is built this time.
            mCameraFilePath = null;
            if (mType.equals("image/*")){
                if(mCapture.equals("camera")){
                    startActivity(createCameraIntent());
                    return;
                }
                // The camera intent becomes an extra entry in the chooser, beside the GET_CONTENT
                // picker set as its main intent.
                Intent i = createChooserIntent(createCameraIntent());
                i.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
                startActivity(i);
            }else if (mType.equals("video/*")) {
                if(mCapture.equals("camcorder")){
                    startActivity(createCamcorderIntent());
                    return;
                }
                Intent i = createChooserIntent(createCamcorderIntent());
                i.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
                startActivity(i);
            } else if (mType.equals("audio/*")) {
                if(mCapture.equals("microphone")){
                    startActivity(createSoundRecorderIntent());
                    return;
                }
                Intent i = createChooserIntent(createSoundRecorderIntent());
                i.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
                startActivity(i);
            } else {
                if (CommonUtil.isEmpty(acceptType) || "*/*".equals(acceptType)) {
                    startActivity(createDefaultOpenableIntent(""));
                } else {
                    startActivity(createDefaultOpenableIntent(mCapture));
                }
            }
        }
        /*
  * multi-images
  */
        private void openFileChoosers(ValueCallback<Uri[]> uploadMsgs, boolean captureLable, String [] mCapture) {
            // While a multi-file callback is pending, a new request is ignored.
            if (uploadMessageAboveL != null) {
                return;
            }

            uploadMessageAboveL = uploadMsgs;

            // An empty or null accept-type array falls back to "filesystem", which matches none of
            // the media branches and reaches the generic picker.
            String mType ;
            if(mCapture!=null && mCapture.length>0){
                mType = mCapture[0];
            }else{
                mType = "filesystem";
            }

            mCameraFilePath = null;

            if (mType.equals("image/*")){
                if(captureLable) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(AppWebView.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(AppWebView.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            //申请权限
                            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            // The capture waits for onRequestPermissionsResult, which rebuilds the
                            // camera intent under code 101 if the first permission is granted and
                            // otherwise delivers null to the callback.
                            AppWebView.this.requestPermissions(permissions, 101);
                        } else {
                            startActivity(createCameraIntent());
                        }
                    } else {
                        startActivity(createCameraIntent());
                    }
                    return;
                }
                Intent i = createChooserIntent(createCameraIntent());
                i.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
                startActivity(i);
            }else if (mType.equals("video/*")) {
                if(captureLable) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(AppWebView.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(AppWebView.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            //申请权限
                            String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            AppWebView.this.requestPermissions(permissions, 102);
                        } else {
                            startActivity(createCamcorderIntent());
                        }
                    } else {
                        startActivity(createCamcorderIntent());
                    }
                    return;
                }
                Intent i = createChooserIntent(createCamcorderIntent());
                i.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
                startActivity(i);
            } else if (mType.equals("audio/*")) {
                if(captureLable) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(AppWebView.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                                || ContextCompat.checkSelfPermission(AppWebView.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            //申请权限
                            String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            AppWebView.this.requestPermissions(permissions, 103);
                        } else {
                            startActivity(createSoundRecorderIntent());
                        }
                    } else {
                        startActivity(createSoundRecorderIntent());
                    }
                    return;
                }
                Intent i = createChooserIntent(createSoundRecorderIntent());
                i.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
                startActivity(i);
            } else {
                if (mCapture!=null && mCapture.length!=0) {
                    startActivity(createDefaultOpenableIntent(mType));
                } else {
                    startActivity(createDefaultOpenableIntent(""));
                }

            }
        }
        private void startActivity(Intent intent) {
            try {
                mController.getActivity().startActivityForResult(intent, Controller.FILE_SELECTED);
            } catch (ActivityNotFoundException e) {
                // No installed app was able to handle the intent that
                // we sent, so fallback to the default file upload control.
                try {
                    mCaughtActivityNotFoundException = true;
                    mController.getActivity().startActivityForResult(createDefaultOpenableIntent("*/*"), Controller.FILE_SELECTED);
                } catch (ActivityNotFoundException e2) {
                    // Nothing can return us a file, so file upload is disabled.
                    Toast.makeText(mController.getActivity(), "File uploads are disabled.", Toast.LENGTH_LONG).show();
                }
            }
        }
        // Create a chooser intent to select the  source.
        private Intent createDefaultOpenableIntent(String mimeType) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            if("".equals(mimeType)){
                i.setType("*/*");
            }else{
                i.setType(mimeType);
            }
            Intent chooser = createChooserIntent();
            chooser.putExtra(Intent.EXTRA_INTENT, i);
            return chooser;
        }

        /**
         * EXTRA_INITIAL_INTENTS lists the given intents as extra choices; callers add the main
         * picker afterwards as EXTRA_INTENT.
         */
        private Intent createChooserIntent(Intent... intents) {
            Intent chooser = new Intent(Intent.ACTION_CHOOSER);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
            chooser.putExtra(Intent.EXTRA_TITLE, "Choose file for upload");
            return chooser;
        }

        private Intent createOpenableIntent(String type) {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(type);
            return i;
        }

        private Intent createCameraIntent() {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri imageUri ;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                else
                    imageUri = getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
                mCameraUri = imageUri;
            }else {
                File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                // mkdir creates only the last directory level; the parent public directory is
                // taken as existing.
                if(!externalDataDir.exists()){
                    externalDataDir.mkdir();
                }
                mCameraFilePath = externalDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    Context context = AppWebView.this;
                    imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(mCameraFilePath));
                }else{
                    imageUri = Uri.fromFile(new File(mCameraFilePath));
                }
            }
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Lets the camera app write into the content URI it was given.
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            return cameraIntent;
        }

        /**
         * No output target is set, so the captured video comes back as a URI in the result intent.
         */
        private Intent createCamcorderIntent() {
            return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }

        private Intent createSoundRecorderIntent() {
            return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        }

    }

    /*
* 供 mUploadHandler调用, 获取 Activity cantext 和 onResult
*/
    class Controller {


        /**
         * Request code matched in onActivityResult to route picker results to the pending upload
         * callbacks.
         */
        final static int FILE_SELECTED = 4;

        Activity getActivity() {
            return AppWebView.this;
        }

    }

    /**
     * Keeps the JsBridge message handling of BridgeWebViewClient, which uses "yy" URLs for its
     * messages, and adds cookie syncing, external-link routing, the loading overlay and the
     * network error page.
     */
    class MyWebViewClient extends BridgeWebViewClient{

        public MyWebViewClient(BridgeWebView webView) {
            super(webView);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(!url.startsWith("yy")){
                if (BrowserWebViewActivity.openForeign(AppWebView.this, webUrl, url)) {
                    return true;
                }
                syncCookie(AppWebView.this,url);
                return false;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if(!url.startsWith("yy")){
                if (BrowserWebViewActivity.openForeign(AppWebView.this, webUrl, url)) {
                    return true;
                }
                syncCookie(AppWebView.this,url);
                return false;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            syncCookie(AppWebView.this,url);
            return super.shouldInterceptRequest(view,request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            syncCookie(AppWebView.this,url);
            return super.shouldInterceptRequest(view,url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mSVProgressHUD.showWithStatus("加载中...");
            mErrorShowing = false;
            webParentView.removeAllViews();
            webParentView.addView(webviewId);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mSVProgressHUD.dismissImmediately();
            if(bannerWidget != null){
                bannerWidget.getBannerTitle().setText(view.getTitle());
            }
            if (!mErrorShowing) {
                failedUrl = null;
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The load is cancelled on any certificate error; no prompt is shown and the page does
            // not load.
            handler.cancel();//证书错误时停止加载
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (errorCode == ERROR_HOST_LOOKUP
                    || errorCode == ERROR_CONNECT
                    || errorCode == ERROR_TIMEOUT) {
                if (mSVProgressHUD != null) {
                    mSVProgressHUD.dismissImmediately();
                }
                view.loadUrl("about:blank");
                failedUrl = failingUrl;
                showErrorPage();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }

    /**
     * Marks the error as showing and puts the error view, filling the parent, in place of the
     * WebView, with a toast asking the user to check the network.
     */
    private void showErrorPage() {
        mErrorShowing = true;
        webParentView.removeAllViews();
        webParentView.addView(mErrorView, 0, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        Toast.makeText(this,"加载失败，请检查网络",Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles geolocation prompts, pop-up windows, progress, titles, file choosers and full-screen
     * video for the WebView.
     */
    class MyWebChromeClient extends WebChromeClient{
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            callback.invoke(origin, TextUtils.equals(Uri.parse(webUrl).getHost(), Uri.parse(origin).getHost()), false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            newWebView = new WebView(view.getContext());
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Intent mIntent = new Intent(AppWebView.this, BrowserWebViewActivity.class);
                    mIntent.putExtra("browserUrl", request.getUrl().toString());
                    startActivity(mIntent);
                    return true;
                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // At 100 the bar is hidden; at any other value it is shown with that value.
            if (newProgress == 100) {
                mProgressBar.setVisibility(View.GONE);//加载完成的隐藏进度条
            } else {
                mProgressBar.setVisibility(View.VISIBLE);//开始加载
                mProgressBar.setProgress(newProgress);//设置进度值
            }
            super.onProgressChanged(view, newProgress);
        }


        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            //标题改变时将自动刷进标题
            if(bannerWidget != null){
                bannerWidget.getBannerTitle().setText(title);
            }

            // Below Android M, a title containing "404", "500", "Error" or one of two Chinese
            // failure phrases counts as a failed page: a title such as "404 Not Found" saves the
            // current URL for reload, blanks the WebView and shows the error view.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                if(title != null){
                    if(title.contains("404") || title.contains("500") || title.contains("Error") || title.contains("找不到网页") || title.contains("网页无法打开")){
                        failedUrl = view.getUrl();
                        view.loadUrl("about:blank");
                        showErrorPage();
                    }
                }
            }
        }

        // For Android >= 4.1
        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                    String capture) {
            // Not an override of the public API: older WebView versions look up this method by its
            // signature. Each call builds a new UploadHandler before delegating.
            AppWebView.this.mUploadHandler = new UploadHandler(new Controller());
            AppWebView.this.mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);
        }


        // For Android >= 5.0
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> uploadMsgs, WebChromeClient.FileChooserParams fileChooserParams) {

            // Returning true commits this activity to calling onReceiveValue on uploadMsgs exactly
            // once; onActivityResultAboveL or the permission-denial path does that.
            AppWebView.this.mUploadHandler = new UploadHandler(new Controller());
            AppWebView.this.mUploadHandler.openFileChoosers(uploadMsgs,fileChooserParams.isCaptureEnabled(),fileChooserParams.getAcceptTypes());

            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (myView != null) {
                callback.onCustomViewHidden();
                return;
            }
            ViewGroup parent = (ViewGroup) webviewId.getParent();
            AppWebView.this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // 设置全屏
            // 横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            if(bannerWidget != null){
                bannerWidget.setVisibility(View.GONE);
            }
            parent.removeView(webviewId);
            parent.addView(view);
            myView = view;
            myCallBack = callback;
        }

        @Override
        public void onHideCustomView() {
            if (myView == null) {
                return;
            }
            WindowManager.LayoutParams attrs = AppWebView.this.getWindow()
                    .getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            AppWebView.this.getWindow().setAttributes(attrs);
            AppWebView.this.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // 竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if(bannerWidget != null){
                bannerWidget.setVisibility(View.VISIBLE);
            }
            ViewGroup parent = (ViewGroup) myView.getParent();
            parent.removeView(myView);
            myView = null;
            // 显示webview
            parent.addView(webviewId);
            myCallBack.onCustomViewHidden();
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == Controller.FILE_SELECTED) {
            // With no callback pending there is nothing to answer.
            if (uploadMessage == null && uploadMessageAboveL == null) {
                return;
            }
            Uri result = null;
            if(intent != null && resultCode == RESULT_OK){
                result = intent.getData();
            }
            // The multi-file path takes priority and does its own URI work in
            // onActivityResultAboveL; the single-file path uses only intent.getData, so a
            // cancelled pick delivers null.
            if (uploadMessageAboveL != null){
                if(mUploadHandler !=null)
                    mUploadHandler.onActivityResultAboveL(requestCode, resultCode, intent);
            }else if (uploadMessage!=null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }else if(requestCode == RESULT_CODE){
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    return;
                }
                // Only result_type 1 carries a scan; its text goes to the waiting "app_qrCodeScan"
                // callback, which is then removed so a later scan needs a new request.
                if (bundle.getInt("result_type") == 1) {
                    String result = bundle.getString("result_string");
                    CallBackFunction callBackFunction = jsBridgeResultCallBacks.get("app_qrCodeScan");
                    if (callBackFunction != null) {
                        callBackFunction.onCallBack(result);
                        jsBridgeResultCallBacks.remove("app_qrCodeScan");
                    } else {
                        Toast.makeText(this, "发生错误，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "解析二维码失败,请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        }else if(requestCode == SIGN_REQUEST_CODE){
            if (intent != null && intent.getExtras() != null) {
                if (intent.getExtras().getInt("result_type") == 1) {
                    webviewId.loadUrl(intent.getExtras().getString("result_string"));
                } else {
                    Toast.makeText(this, "解析二维码失败,请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }
        }else if(requestCode == 10012){
            checkAndroidVersion();
        }else if(requestCode == 888){
            if (!isSystemLocationEnable()) {
                getCurrentLocation(false);
            } else {
                getCurrentLocation(true);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);

    }


    /**
     * Registers every named bridge handler the page can call. "apis" answers with a fastjson array
     * of WebViewApi entries, and every name in it has a handler registered below; the three
     * entries given a third argument name a second handler that does the same work as the first.
     */
    private void registerHandler(){
        webviewId.registerHandler("apis", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                List<WebViewApi> apis = new ArrayList<>();
                //app退出
                apis.add(new WebViewApi("appLogout",true, "app_logout"));
                apis.add(new WebViewApi("app_logout",false));
                //扫码
                apis.add(new WebViewApi("app_qrCodeScan",false));
                //打开webView
                apis.add(new WebViewApi("app_openWebView",false));
                //后退
                apis.add(new WebViewApi("disabledBack",true, "android_disableBack"));//为系统添加自定义事件处理
                apis.add(new WebViewApi("enabledBack",true, "android_enableBack"));
                apis.add(new WebViewApi("android_disableBack",false));
                apis.add(new WebViewApi("android_enableBack",false));
                //版本号
                apis.add(new WebViewApi("app_version",false));
                //升级
                apis.add(new WebViewApi("suite_downloads",false));
                //定位
                apis.add(new WebViewApi("app_getLocation",false));
                //分享链接
                apis.add(new WebViewApi("app_shareLink",false));
                //直播
                apis.add(new WebViewApi("app_live",false));
                //播放
                apis.add(new WebViewApi("app_livePlay",false));
                //检测版本
                apis.add(new WebViewApi("app_checkVersion",false));
                //修改状态栏颜色
                apis.add(new WebViewApi("app_changeStatusBarBackgroundColor",false));
                function.onCallBack(JSONArray.toJSONString(apis));
            }
        });

        // On API 21 and above, sets the status bar colour from a string accepted by
        // Color.parseColor, such as "#RRGGBB"; a string it cannot parse counts an analytics event
        // instead. Empty input and older API levels change nothing, and no reply is sent to the
        // page.
        webviewId.registerHandler("app_changeStatusBarBackgroundColor", new BridgeHandler() {
            @Override
            public void handler(String colorStr, CallBackFunction function) {
                if(!TextUtils.isEmpty(colorStr)){
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        Window window = getWindow();
                        //clear FLAG_TRANSLUCENT_STATUS flag:
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        // finally change the color
                        try {
                            window.setStatusBarColor(Color.parseColor(colorStr));
                        }catch (Exception e){
                            //如果用户错误的颜色变换 统计次数
                            MobclickAgent.onEvent(AppWebView.this, "changeColor_failed");
                        }
                    }else {
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){

                        }
                    }
                }
            }
        });

        // Manual version check: setting isCheckedVersion makes VersionHandler skip the
        // ignoredVersion check and report when the app is up to date.
        webviewId.registerHandler("app_checkVersion", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (NetworkUtil.isNetworkAvailable(AppWebView.this)) {
                    isCheckedVersion = true;
                    VersionHandler handler = new VersionHandler();
                    ThreadPoolUtils.execute(new HttpPostRunnable("appLogin", "checkVersion", null, null, AppWebView.this, handler));
                } else {
                    Toast.makeText(AppWebView.this, "网络不可用", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Logout: removes the stored "isLogin" and "userKey" values, opens LoginActivity, finishes
        // this activity with a fade, drops the WebView session cookies and counts the event;
        // "app_logout" below does the same.
        webviewId.registerHandler("appLogout", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Intent inte = new Intent(AppWebView.this, LoginActivity.class);
                AccessSSOKeeper.removeLocalFileInfo(AppWebView.this, "isLogin");
                AccessSSOKeeper.removeLocalFileInfo(AppWebView.this, "userKey");
                startActivity(inte);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                CookieManager.getInstance().removeSessionCookie();
                MobclickAgent.onEvent(AppWebView.this, "appLogout");
            }
        });
        webviewId.registerHandler("app_logout", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Intent inte = new Intent(AppWebView.this, LoginActivity.class);
                AccessSSOKeeper.removeLocalFileInfo(AppWebView.this, "isLogin");
                AccessSSOKeeper.removeLocalFileInfo(AppWebView.this, "userKey");
                startActivity(inte);
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                CookieManager.getInstance().removeSessionCookie();
                MobclickAgent.onEvent(AppWebView.this, "appLogout");
            }
        });
        // The page callback is stored whether the scanner starts now or waits for the camera
        // permission result under REQUEST_CODE; onActivityResult answers it when the scan comes
        // back.
        webviewId.registerHandler("app_qrCodeScan", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if (ContextCompat.checkSelfPermission(AppWebView.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AppWebView.this,
                            new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
                } else {
                    Intent intent = new Intent(AppWebView.this, CaptureActivity.class);
                    startActivityForResult(intent, RESULT_CODE);
                }
                jsBridgeResultCallBacks.put("app_qrCodeScan", function);
                MobclickAgent.onEvent(AppWebView.this, "app_qrCodeScan");
            }
        });
        webviewId.registerHandler("app_openWebView", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                MobclickAgent.onEvent(AppWebView.this, "app_openWebView");
                Intent intent = new Intent(AppWebView.this, BrowserWebViewActivity.class);
                // The bridge data string is used as-is as the URL for BrowserWebViewActivity.
                intent.putExtra("browserUrl", data);
                startActivity(intent);
            }
        });
        webviewId.registerHandler("android_disableBack", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The four back handlers below only toggle canBack; two names exist for each
                // state.
                canBack = false;
            }
        });
        webviewId.registerHandler("android_enableBack", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                canBack = true;
            }
        });
        webviewId.registerHandler("disabledBack", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                canBack = false;
            }
        });
        webviewId.registerHandler("enabledBack", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                canBack = true;
            }
        });
        webviewId.registerHandler("app_version", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Answers the page with the app version name from RequestUtil.
                function.onCallBack(RequestUtil.getVersionName(AppWebView.this));
            }
        });
        webviewId.registerHandler("suite_downloads", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Like the WebView download listener, gives the URL in data to any browsable
                // ACTION_VIEW handler.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(data));
                startActivity(intent);
                MobclickAgent.onEvent(AppWebView.this,"app_download");
            }
        });
        webviewId.registerHandler("app_getLocation", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Stored first so the permission result (code 11) and the return from location
                // settings (code 888) can answer the same callback later.
                jsBridgeResultCallBacks.put("app_getLocation", function);
                boolean hasPermission =true;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // Permission is requested only when both fine and coarse location are missing;
                    // having either one is enough to continue.
                    if(ActivityCompat.checkSelfPermission(AppWebView.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(AppWebView.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                        hasPermission = false;
                        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};
                        ActivityCompat.requestPermissions(AppWebView.this,permissions, 11);
                    }
                }
                if(hasPermission){
                    // With every location provider off, the user is sent to location settings; the
                    // 888 branch of onActivityResult continues from there.
                    if (!isSystemLocationEnable()) {
                        Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(mIntent, 888);
                        Toast.makeText(getApplicationContext(), "为了位置的准确性,请您打开定位服务", Toast.LENGTH_LONG).show();
                    } else {
                        getCurrentLocation(true);
                    }
                }
            }
        });
        webviewId.registerHandler("app_shareLink", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                if(!TextUtils.isEmpty(data)){
                    // Expects JSON with url, title, description and scene; fastjson's getIntValue
                    // gives 0 for a missing scene. The values go to WXEntryActivity with comeFrom
                    // "webView".
                    JSONObject jsonObject = JSON.parseObject(data);
                    if(jsonObject != null){
                        Intent intent = new Intent(AppWebView.this, WXEntryActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("comeFrom", "webView");
                        bundle.putString("url",jsonObject.getString("url"));
                        bundle.putString("title",jsonObject.getString("title"));
                        bundle.putString("description",jsonObject.getString("description"));
                        bundle.putInt("scene",jsonObject.getIntValue("scene"));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            }
        });

        // 推流直播
        webviewId.registerHandler("app_live", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // A liveType of 1 opens the player, which needs no camera. Any other value starts
                // the push-stream activity only if camera and microphone are both granted;
                // otherwise permission is requested with code 6, whose result branch does nothing,
                // so the page has to call again after the user grants it.
                if(!TextUtils.isEmpty(data)){
                    JSONObject jsonObject = JSON.parseObject(data);
                    if(jsonObject != null){
                        boolean hasPermission = true;
                        //当为观看直播时，不用请求摄影摄像头权限
                        if(jsonObject.containsKey("liveType") && jsonObject.getInteger("liveType") == 1){
                            //查看直播视频
                            Intent intent = new Intent(AppWebView.this, PullPlayerActivity.class);
                            intent.putExtra("liveUrl",jsonObject.getString("liveUrl"));
                            intent.putExtra("chatroom",jsonObject.getString("chatroom"));
                            startActivity(intent);
                        }else{
                            //推流直播视频
                            if(ContextCompat.checkSelfPermission(AppWebView.this,
                                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                                    || ContextCompat.checkSelfPermission(AppWebView.this,
                                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
                                //申请权限
                                hasPermission = false;
                                String[] permissions = {Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO};
                                ActivityCompat.requestPermissions(AppWebView.this,permissions,6);
                            }

                            if(hasPermission){
                                Intent intent = new Intent(AppWebView.this, PushFlowActivity.class);
                                intent.putExtra("liveUrl",jsonObject.getString("liveUrl"));
                                intent.putExtra("chatroom",jsonObject.getString("chatroom"));
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        });

        // 播放直播
        webviewId.registerHandler("app_livePlay", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Opens the player with "liveUrl" and "chatroom" taken from the JSON data; empty
                // data or data that parses to null does nothing.
                if(!TextUtils.isEmpty(data)){
                    JSONObject jsonObject = JSON.parseObject(data);
                    if(jsonObject != null){
                        //查看直播视频
                        Intent intent = new Intent(AppWebView.this, PullPlayerActivity.class);
                        intent.putExtra("liveUrl",jsonObject.getString("liveUrl"));
                        intent.putExtra("chatroom",jsonObject.getString("chatroom"));
                        startActivity(intent);
                    }
                }
            }
        });
    }

    //系统定位服务是否开启
    private boolean isSystemLocationEnable() {
        // True when either the GPS or the network location provider is enabled; false when neither
        // is or no LocationManager is available.
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean flag = false;
        if (locationManager != null) {
            // 是否为GPS位置控制器
            boolean isGpsProviders = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            // 是否为网络位置控制器
            boolean isNetWorkProviders = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGpsProviders || isNetWorkProviders) {
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 101 || requestCode == 102 || requestCode == 103){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(mUploadHandler!=null){
                    if(requestCode == 101){
                        mUploadHandler.startActivity(mUploadHandler.createCameraIntent());
                    }else if(requestCode == 102){
                        mUploadHandler.startActivity(mUploadHandler.createCamcorderIntent());
                    }else {
                        mUploadHandler.startActivity(mUploadHandler.createSoundRecorderIntent());
                    }
                }
            }else {
                Toast.makeText(this,"需要获取相关的权限",Toast.LENGTH_LONG).show();
                if(uploadMessageAboveL!=null){
                    uploadMessageAboveL.onReceiveValue(null);
                    uploadMessageAboveL = null;
                }
            }
        }else if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateSoft(serverVersion,updateAddress);
            } else {
                Toast.makeText(this, "暂无读写SD卡权限", Toast.LENGTH_SHORT).show();
            }
        }else if(requestCode == 10010){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                installAPK();
            }else {
                Uri packageURI = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageURI);
                startActivityForResult(intent, 10012);
            }
        }else if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "获取位置权限失败，请手动开启", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 11) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (isSystemLocationEnable()) {
                    getCurrentLocation(true);
                }else {
                    Intent mIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(mIntent, 888);
                    Toast.makeText(getApplicationContext(), "为了位置的准确性,请您打开定位服务", Toast.LENGTH_LONG).show();
                }
            } else {
                getCurrentLocation(false);
            }
        }else if(requestCode == 6){

        }
        else if (requestCode == REQUEST_CODE) {
            // Code REQUEST_CODE comes from app_qrCodeScan; a grant starts the scanner, while a
            // denial leaves the stored callback waiting.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(AppWebView.this, CaptureActivity.class);
                startActivityForResult(intent, RESULT_CODE);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /*************start version verify**********/

    private class VersionHandler extends HttpPostHandler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
        }
        /**
         * Reads the reply of the "checkVersion" request as an org.json object and acts only when
         * it has "systemError". A value of "1" leads to the update dialog when the check was
         * manual or serverVersion differs from the stored ignoredVersion: with both at "2.1", an
         * automatic check shows nothing while a manual one shows the dialog. Any other value shows
         * the up-to-date toast on manual checks only.
         */
        @Override
        public void MyHandlerMethod(Message message) {
            org.json.JSONObject jsonObject = (org.json.JSONObject) message.obj;
            if (jsonObject != null) {
                if (jsonObject.has("systemError")) {
                    try {
                        String systemError = jsonObject.getString("systemError");
                        // getString throws JSONException when a key is missing; the catch below
                        // then drops the whole reply without a dialog.
                        serverVersion = jsonObject.getString("serverVersion");
                        updateAddress = jsonObject.getString("updateAddress");
                        String versionDesc = "发现新的版本，是否升级？";
                        if (jsonObject.has("versionDesc")) {
                            if (!TextUtils.isEmpty(jsonObject.getString("versionDesc"))) {
                                versionDesc = jsonObject.getString("versionDesc");
                            }
                        }
                        boolean isForceUpdate = false;
                        if (jsonObject.has("isForceUpdate")) {
                            isForceUpdate = jsonObject.getBoolean("isForceUpdate");
                        }
                        String readVersion = AccessSSOKeeper.readLocalFileInfo(AppWebView.this, "ignoredVersion");
                        if ("1".equals(systemError)) {
                            if (isCheckedVersion || !serverVersion.equals(readVersion)) {
                                String title = "版本更新";
                                String cancelText = "稍后提醒";
                                // A forced update changes the title and turns the negative button
                                // into exit; only non-forced updates get the "ignore this version"
                                // button.
                                if (isForceUpdate) {
                                    title = "强制升级";
                                    cancelText = "退出程序";
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(AppWebView.this);
                                builder.setTitle(title);
                                builder.setMessage(versionDesc);
                                builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Writing the APK needs storage permission on M and above;
                                        // when it is missing, the download waits for the code-2
                                        // permission result.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (ContextCompat.checkSelfPermission(AppWebView.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                ActivityCompat.requestPermissions(AppWebView.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                                            } else {
                                                updateSoft(serverVersion, updateAddress);
                                            }
                                        } else {
                                            updateSoft(serverVersion, updateAddress);
                                        }
                                    }
                                });
                                final boolean finalIsForceUpdate = isForceUpdate;
                                builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The exit choice of a forced update clears every value
                                        // AccessSSOKeeper stores and ends the process.
                                        if (finalIsForceUpdate) {
                                            AccessSSOKeeper.clear(AppWebView.this);
                                            MobclickAgent.onKillProcess(AppWebView.this);
                                            System.exit(-1);

                                        }
                                    }
                                });

                                if (!isForceUpdate) {
                                    builder.setNeutralButton("忽略此版本", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Saves serverVersion as ignoredVersion, so later
                                            // automatic checks skip that version while manual
                                            // checks still show it.
                                            AccessSSOKeeper.writeLocalFileInfo(AppWebView.this, "ignoredVersion", serverVersion);
                                            Toast.makeText(AppWebView.this, "当前升级版本已忽略！", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                // No dialog is shown for an activity that is finishing;
                                // setCancelable(false) means Back or an outside tap cannot close
                                // it without choosing a button.
                                if (!isFinishing()) {
                                    builder.setCancelable(false).show();
                                }
                            }
                        } else {
                            if (isCheckedVersion) {
                                Toast.makeText(AppWebView.this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Saves the address and version so installAPK can rebuild the file name later, then starts
     * DownloadService (as a foreground service on O and above). The download itself starts only
     * when the bind succeeded and the binder has arrived.
     */
    private void updateSoft(String serverVersion, String updateAddress) {
        AccessSSOKeeper.writeLocalFileInfo(AppWebView.this,"updateAddress", updateAddress);
        AccessSSOKeeper.writeLocalFileInfo(AppWebView.this,"serverVersion", serverVersion);
        MobclickAgent.onEvent(AppWebView.this,"app_update");
        Intent intent = new Intent(AppWebView.this,DownloadService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }else {
            startService(intent);
        }
        if(isBindService && downloadBinder!=null){
            downloadBinder.startDownload(updateAddress);
        }
    }


    /**
     * On O and above an APK can be installed only when the app may request package installs; if
     * not, a dialog leads to a REQUEST_INSTALL_PACKAGES request with code 10010. Older versions
     * install at once.
     */
    private void checkAndroidVersion(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean flag = getPackageManager().canRequestPackageInstalls();
            if(flag){
                installAPK();
            }else {
                new AlertDialog.Builder(AppWebView.this)
                        .setMessage("升级新版本安装应用需要打开未知来源权限，请去设置中开启权限")
                        .setNegativeButton("取消",null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(AppWebView.this,
                                        new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES},
                                        10010);
                            }
                        }).show();
            }
        }else {
            installAPK();
        }
    }

    private void installAPK() {
        // Looks for the APK at "/androidSuitePlusV" + stored version + ".apk", in the external
        // files directory when storage is mounted and in internal files otherwise. Example:
        // version "3.0" gives ".../androidSuitePlusV3.0.apk". With no stored version, the last
        // path segment of updateAddress, slash included, is used: ".../x/app.apk" gives
        // "/app.apk".
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri data;
        String readVersion = AccessSSOKeeper.readLocalFileInfo(AppWebView.this, "serverVersion");
        String fileName = "/androidSuitePlusV"+ readVersion + ".apk";
        if(TextUtils.isEmpty(readVersion)){
            fileName = updateAddress.substring(updateAddress.lastIndexOf("/"));
        }
        String  path = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            path = getExternalFilesDir("").getAbsolutePath();
        }else {
            path = getFilesDir().getAbsolutePath();
        }
        File apkFile = new File(path + fileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /*************end version verify**********/

    private void getCurrentLocation(boolean isOpen){
        // Answers the waiting "app_getLocation" callback once. With isOpen false, or when the
        // location SDK refuses the request (non-zero return), it answers null. Otherwise it asks
        // for admin-area detail, a 1000 ms interval and cached fixes allowed, and the listener
        // answers with an AppLocation JSON string, or null on an SDK error, then removes itself.
        final CallBackFunction callBackFunction = jsBridgeResultCallBacks.get("app_getLocation");
        if(isOpen){
            MobclickAgent.onEvent(AppWebView.this, "app_getLocation","true");
            TencentLocationRequest tencentLocationRequest = TencentLocationRequest.create();
            tencentLocationRequest.setInterval(1000);
            tencentLocationRequest.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA);
            tencentLocationRequest.setAllowCache(true);
            if (mLocationManager == null) {
                mLocationManager = TencentLocationManager.getInstance(AppWebView.this);
            }

            int result = mLocationManager.requestLocationUpdates(tencentLocationRequest, new TencentLocationListener() {
                @Override
                public void onLocationChanged(TencentLocation location, int error, String reason) {
                    String jsonData = null;
                    if (error == TencentLocation.ERROR_OK) {
                        if(location != null){
                            AppLocation appLocation = new AppLocation();
                            appLocation.setLongitude(location.getLongitude());//经度
                            appLocation.setLatitude(location.getLatitude());//纬度
                            appLocation.setCountry(location.getNation());//国
                            appLocation.setProvince(location.getProvince());//省
                            appLocation.setCity(location.getCity());//市
                            appLocation.setDistrict(location.getDistrict());//区
                            appLocation.setStreet(location.getStreet());//街道
                            appLocation.setName(location.getName());

                            // Short description joins province and city: "P" and "C" give "PC"; an
                            // empty province gives the city alone.
                            String shortDesc = location.getProvince();
                            if(!TextUtils.isEmpty(shortDesc)){
                                if(!TextUtils.isEmpty(location.getCity())){
                                    shortDesc += location.getCity();
                                }
                            }else {
                                shortDesc = location.getCity();
                            }

                            appLocation.setShortDesc(shortDesc);
                            // Full description is address plus place name; with an empty address
                            // it is the name, and with an empty name as well it falls back to the
                            // short description.
                            String fullDesc = location.getAddress();
                            if(!TextUtils.isEmpty(fullDesc)){
                                if(!TextUtils.isEmpty(location.getName())){
                                    fullDesc += location.getName();
                                }
                            }else {
                                fullDesc = location.getName();
                                if(TextUtils.isEmpty(fullDesc)){
                                    fullDesc = shortDesc;
                                }
                            }
                            appLocation.setFullDesc(fullDesc);
                            jsonData = JSON.toJSONString(appLocation);
                            MobclickAgent.onEvent(AppWebView.this, "app_getLocation",location.getAddress() + location.getName());
                        }
                    } else {
                        //定位错误
                        MobclickAgent.onEvent(AppWebView.this, "app_getLocation","failedError_"+String.valueOf(error));
                    }
                    // The stored callback is removed after answering, so later fixes cannot answer
                    // it a second time.
                    if(callBackFunction != null){
                        callBackFunction.onCallBack(jsonData);
                        jsBridgeResultCallBacks.remove("app_getLocation");
                    }
                    // Unregistering after the first callback turns the update request into a
                    // single fix.
                    mLocationManager.removeUpdates(this);
                }
                @Override
                public void onStatusUpdate(String name, int status, String desc) {
                }
            });
            // A non-zero return means the listener was not registered, so no fix will ever arrive;
            // the page is answered with null at once.
            if (result != 0) {
                if(callBackFunction != null){
                    callBackFunction.onCallBack(null);
                    jsBridgeResultCallBacks.remove("app_getLocation");
                }
                MobclickAgent.onEvent(AppWebView.this, "app_getLocation","注册不成功，code为"+String.valueOf(result));
            }
        }else {
            if(callBackFunction != null){
                callBackFunction.onCallBack(null);
                jsBridgeResultCallBacks.remove("app_getLocation");
            }
            MobclickAgent.onEvent(AppWebView.this, "app_getLocation","false");
        }
    }

    /**
     * 非主进程时为WebView设置数据目录后缀
     */
    public void webviewSetPath(Context context) {
        // On Android P and above, each process needs its own WebView data directory, so any
        // process whose name is not "com.fendario.hawk" gets its process name as the directory
        // suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(context);
            if (!"com.fendario.hawk".equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
    }

    /**
     * 获取进程号对应的进程名
     *
     * @param context 上下文
     * @return 进程名
     */
    public String getProcessName(Context context) {
        // Finds this process's name by matching its pid against the running app processes; returns
        // null when the context or ActivityManager is missing or no entry matches.
        if (context == null) {
            return null;
        }
        ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }
}
