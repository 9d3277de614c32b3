/*
 * Links a WebView page to native features. Its @JavascriptInterface methods let the page toggle
 * fullscreen landscape, switch servers, download course files, fetch the location, start a QR scan
 * and log out. A download request posts through HttpPostRunnable on a thread pool. The
 * CourseStructure handler then parses the reply into course, structure and resource beans, stores
 * them with DBManager and queues the files with the system DownloadManager. Location fixes arrive
 * through the TencentLocationListener callbacks and are pushed into the page through its
 * addressSet function. The resKey field links downloadResource to the handler, so it always holds
 * the filter from the most recent call.
 */
package com.fendario.hawk;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.config.DBManager;
import com.fendario.config.ServerWebsite;
import com.fendario.hawk.application.AppWebView;
import com.fendario.hawk.course.sdk.data.CourseBean;
import com.fendario.hawk.course.sdk.data.CourseStructureBean;
import com.fendario.hawk.course.sdk.data.ResourceBean;
import com.fendario.util.HttpPostHandler;
import com.fendario.util.HttpPostRunnable;
import com.fendario.util.ThreadPoolUtils;
import com.fendario.util.customWidget.BannerWidget;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptinterface implements TencentLocationListener {
	public static final String RTMPURL_MESSAGE = "com.fendario.suite.rtmppush.rtmpurl";
	Activity mActivity;
	BannerWidget mBannerWidget;
	Handler mHandler;
	private String userKey;
	WebView mWebView;
	private DBManager mgr;//db管理类

    private TencentLocationManager mLocationManager;

	private BroadcastReceiver broadcastReceiver;
	/**
	 * Resource filter from the latest downloadResource call. The reply handler reads it to decide
	 * which files to keep.
	 */
	private String resKey;


	public JavaScriptinterface(Activity activity, BannerWidget bannerWidget, Handler handler, String userKey, WebView webView) {
		this.mActivity = activity;
		this.mBannerWidget = bannerWidget;
		this.mHandler = handler;
		this.userKey = userKey;
		this.mWebView = webView;
	}

    @JavascriptInterface
    public void showFullScreen() {
        // Bridge calls arrive on a WebView background thread, so window and orientation changes
        // are posted to the handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                //判断当前是不是横竖屏
                int orientation = mActivity.getResources().getConfiguration().orientation;
                //恢复竖屏
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    //添加这个才能取消全屏;
                    WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
                    // Clears only the fullscreen bit and keeps the other window flags as they
                    // were.
                    attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    mActivity.getWindow().setAttributes(attrs);
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    //添加FLAG_FULLSCREEN这个才能全屏;
                    mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    // A portrait screen becomes fullscreen landscape. Any other orientation value
                    // leaves the screen unchanged.
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        });
    }

	@JavascriptInterface
	public void choiceSchooleServer(String websites){
		// Input "a#b#c" makes "a" the current custom server and appends all three to the stored
		// list as they are, even if some are already present. Null or empty input only opens the
		// login screen.
		List<String> list=ServerWebsite.getCustomServerWebsiteList(mActivity.getApplicationContext());
		if(websites!=null && !"".equals(websites)){
			String[] str_website = websites.split("#");
			ServerWebsite.setCustomServerWebsite(mActivity,str_website[0]);
			for (String website : str_website) {
				list.add(website);
			}
			ServerWebsite.setCustomServerWebsiteList(mActivity.getApplicationContext(),list);
		}

		Intent intent=new Intent(mActivity,LoginActivity.class);
		mActivity.startActivity(intent);
	}
	private String address = "";
	private String latitude ="";
	private String longitude ="";
	private static String[] PERMISSIONS_STORAGE = {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private CourseBean courseBean=new CourseBean();
	private List<CourseStructureBean> courseStructureBeans;
	private List<ResourceBean> resourceBeans;

	@JavascriptInterface
	public void downloadResource(String resKey,String courseKey){
		MobclickAgent.onEvent(mActivity,"webView_downloadResource");
		int permission = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permission!=PackageManager.PERMISSION_GRANTED){
			 ActivityCompat.requestPermissions(mActivity,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
		}

		// Saved so the asynchronous reply handler can filter by it. A second call before the reply
		// arrives replaces it.
		this.resKey=resKey;
		Map<String,Object> map=new HashMap<String, Object>();
		CourseStructure courseStructure=new CourseStructure();
		map.put("courseKey",courseKey);
		map.put("resKey",resKey);
		// The reply goes to the CourseStructure handler, which receives it in msg.obj.
		HttpPostRunnable runnable=new HttpPostRunnable("androidSkills","onlineLearningDownloadCourse",map,null,mActivity,courseStructure);
		ThreadPoolUtils.execute(runnable);
	}

	/**
	 * Handles one of two reply shapes. A reply with "data" holds a course tree. Without it, the
	 * reply is taken as a single resource described at top level.
	 */
	private class CourseStructure extends HttpPostHandler{
		@Override
		public void MyHandlerMethod(Message msg) {

			// A null or empty reply is ignored, and no database is opened.
			JSONObject jsonObject=(JSONObject) msg.obj;
			if(jsonObject!=null && jsonObject.length()>0){
				// A new DBManager is opened for each reply and closed in the finally block.
				mgr=new DBManager(mActivity);
				try {
					/*==========================解析json获取课程结构与资源==============================*/
					resourceBeans=new ArrayList<ResourceBean>();
					if(jsonObject.has("data")){
						JSONObject object=jsonObject.getJSONObject("data");
						if(object!=null && object.length()>0){
							courseStructureBeans=new ArrayList<CourseStructureBean>();
							// courseBean is one shared instance, overwritten by each reply.
							courseBean.setCourseKey(object.get("courseKey").toString());
							courseBean.setCourseImage(object.get("courseImage").toString());
							courseBean.setCourseTitle(object.get("courseTitle").toString());
							/*==========================一级==============================*/
							JSONArray jsonArray0=object.getJSONArray("course");
							if(jsonArray0!=null && jsonArray0.length()>0){
								for (int i=0;i<jsonArray0.length();i++) {
									JSONObject ob0=jsonArray0.getJSONObject(i);
									CourseStructureBean courseStructureBean0=new CourseStructureBean();
									courseStructureBean0.setCourseKey(courseBean.getCourseKey());
									courseStructureBean0.setCourseStructureKey(ob0.getString("sectionKey"));
									courseStructureBean0.setCourseStructureTitle(ob0.getString("sectionTitle"));
									// First-level sections hang under the fixed parent key "root".
									courseStructureBean0.setParentKey("root");
									courseStructureBeans.add(courseStructureBean0);
									/*==========================二级==============================*/
									JSONArray jsonArray1=ob0.getJSONArray("section");
									if(jsonArray1!=null && jsonArray1.length()>0){
										for (int j=0;j<jsonArray1.length();j++) {
											CourseStructureBean courseStructureBean1=new CourseStructureBean();
											JSONObject ob1=jsonArray1.getJSONObject(j);
											courseStructureBean1.setCourseKey(courseBean.getCourseKey());
											courseStructureBean1.setCourseStructureKey(ob1.getString("contentKey"));
											// Second-level content points to its section, so the
											// stored tree is root, then section, then content, and
											// resources attach to the content key.
											courseStructureBean1.setParentKey(courseStructureBean0.getCourseStructureKey());
											courseStructureBean1.setCourseStructureTitle(ob1.getString("contentTitle"));
											courseStructureBeans.add(courseStructureBean1);
											/*==========================三级==============================*/
											JSONArray jsonArray2=ob1.getJSONArray("fileUrl");
											if(jsonArray2!=null && jsonArray2.length()>0){
												for (int k=0;k<jsonArray2.length();k++) {
													JSONObject ob2=jsonArray2.getJSONObject(k);
													// An empty filter keeps every file. Otherwise only
													// the file whose resKey matches is kept.
													if(JavaScriptinterface.this.resKey==null || "".equals(JavaScriptinterface.this.resKey)){
														ResourceBean resourceBean=new ResourceBean();
														resourceBean.setCourseStructureKey(courseStructureBean1.getCourseStructureKey());
														resourceBean.setResKey(ob2.getString("resKey"));
														resourceBean.setDownLoadUrl(ob2.getString("file"));
														resourceBean.setFileName(ob2.getString("fileName"));
														resourceBean.setDownload(false);
														resourceBean.setResManagement(false);
														resourceBeans.add(resourceBean);
													}else{
														if(JavaScriptinterface.this.resKey.equals(ob2.getString("resKey"))){
															ResourceBean resourceBean=new ResourceBean();
															resourceBean.setCourseStructureKey(courseStructureBean1.getCourseStructureKey());
															resourceBean.setResKey(ob2.getString("resKey"));
															resourceBean.setDownLoadUrl(ob2.getString("file"));
															resourceBean.setFileName(ob2.getString("fileName"));
															resourceBean.setDownload(false);
															resourceBean.setResManagement(false);
															resourceBeans.add(resourceBean);
														}
													}
												}
											}
										}
									}
								}
							}
							// The course row is saved even when it has no sections.
							mgr.addOrUpdateCourse(courseBean);
							if(courseStructureBeans!=null && !courseStructureBeans.isEmpty()){
								mgr.addOrUpdateCourseStructure(courseStructureBeans);
							}
						}
					}else{
						if(jsonObject.has("resKey")){//资源管理公共下载方法
							ResourceBean resourceBean=new ResourceBean();
							resourceBean.setDownload(false);
							// Marks the file as coming from the top-level shape. Files from the
							// course tree are marked false.
							resourceBean.setResManagement(true);
							resourceBean.setFileName(jsonObject.getString("fileName"));
							resourceBean.setResKey(jsonObject.getString("resKey"));
							resourceBean.setDownLoadUrl(jsonObject.getString("file"));
							resourceBeans.add(resourceBean);
						}
					}
					if(resourceBeans!=null && !resourceBeans.isEmpty()){
						for (ResourceBean resourceBean : resourceBeans) {
							String filePath = resourceBean.getFileName();
							int dotIndex = filePath.lastIndexOf(".");
							// For file name "Lesson 1.PDF" and resKey "r42", the suffix is ".pdf"
							// and the saved name is "r42.pdf". A name with no dot gets no suffix.
							String suffix = dotIndex >= 0 ? filePath.substring(dotIndex, filePath.length()).toLowerCase() : "";
							String fileName = resourceBean.getResKey() + suffix;

							//相同路径的文件是否存在，存在不再下载，提升用户体验
							File fileUrl = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q?new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName):new File(Environment.getExternalStorageDirectory(), "/androidSuite/download/" + fileName);
							// An existing file is not downloaded again, and its bean gets no
							// referenceId.
							if (!fileUrl.exists()) {
								//创建下载任务
								DownloadManager.Request request = new DownloadManager.Request(Uri.parse(resourceBean.getDownLoadUrl()));
								//指定下载路径和下载文件名
								request.setVisibleInDownloadsUi(true);
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
									request.setDestinationInExternalFilesDir(mActivity, Environment.DIRECTORY_DOWNLOADS, fileName);
								}else{
									request.setDestinationInExternalPublicDir("/androidSuite/download/", fileName);
								}
								//获取下载管理器
								DownloadManager downloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
								//将下载任务加入下载队列，否则不会进行下载
								long referenceId = downloadManager.enqueue(request);
								//紧接着注册广播,如果用户此时还处于当前界面，则进行下载完成提示，如果用户不处于当前页面
								//则显示下载管理器中的下载进度提示
								registerDownloadReceiver(referenceId,filePath);
								// Stores the DownloadManager id on the bean so it is saved with
								// the resource.
								resourceBean.setReferenceId(String.valueOf(referenceId));
							} else {
								Toast.makeText(mActivity.getApplicationContext(), filePath + " 已经下载!", Toast.LENGTH_LONG
								).show();

							}

							// Saves the whole list on each pass, so the final pass saves every
							// bean with its latest referenceId.
							mgr.addOrUpdateResource(resourceBeans);
						}

					}

				} catch (JSONException e) {
					// A missing required key throws, which skips all later steps for this reply.
					// The database is still closed.
					e.printStackTrace();
				}finally {
					mgr.closeDB();
				}
			}
		}
	}


	/**
	 * Registers one receiver per queued download. The field keeps only the most recent receiver.
	 */
	private void registerDownloadReceiver(final long downloadId, final String fileName) {
		 IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		 broadcastReceiver= new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// get the refId from the download manager
				long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// 判断是否需要对现在展示的下载Id进行提示
				if (referenceId == downloadId) {

					// Shows a toast only for the broadcast whose id matches this download. A
					// broadcast without the extra reads as -1.
					Toast.makeText(mActivity.getApplicationContext(), fileName + " 下载完成!", Toast.LENGTH_LONG
					).show();

				}


			}
		};
		// Only senders holding the "com.fendario.hawk.download" permission can deliver to this
		// receiver.
		mActivity.registerReceiver(broadcastReceiver, filter,"com.fendario.hawk.download", null);

	}

	/**
	 * 关闭当前页面
	 */
	@JavascriptInterface
	public  void  myAppLication(){
		mActivity.finish();
	}

	@JavascriptInterface
	public void getCurrentLocation(){
		// When no GPS or network provider is on, the location settings screen opens instead, and
		// the page must call again afterwards.
		if(isSystemLocationEnable()) {
			mLocationManager = TencentLocationManager.getInstance(mActivity);
			//如果需要获取地点名称，必须设置RequestLevel为REQUEST_LEVEL_NAME
			TencentLocationRequest request = TencentLocationRequest.create()
					.setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_NAME)
					.setInterval(1000)
					.setAllowDirection(true);
			// Reset before each request so the stop rule in onLocationChanged counts from zero.
			updateCount = 0;
			mLocationManager.requestLocationUpdates(request, this);
		}else{
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			mActivity.startActivity(intent);
			Toast.makeText(mActivity.getApplicationContext(), "为了位置的准确性,请您打开GPS定位并重新获取新的位置", Toast.LENGTH_LONG
			).show();
		}
	}

	private void  showLocation(TencentLocation location){
		if(location.getAddress()!=null && location.getName()!=null){
			// The address changes only when both parts are present. Otherwise it keeps its last
			// value, which starts as "".
			address = location.getAddress() + location.getName();
		}
		latitude = String.valueOf(location.getLatitude());
		longitude = String.valueOf(location.getLongitude());
		mWebView.post(new Runnable() {
			@Override
			public void run() {
				// 转义地址中的反斜杠和单引号，避免破坏 JS 字符串
				String safeAddress = address.replace("\\", "\\\\").replace("'", "\\'");
				// Calls the page's addressSet with the arguments in the order address, longitude,
				// latitude.
				mWebView.loadUrl("javascript:addressSet('"+
						safeAddress+ "','" + longitude + "','" + latitude +
						"')");
			}
		});
	}

	@Override
	public void onLocationChanged(TencentLocation tencentLocation, int errorCode,
								  String reason) {
		// Counts each callback. A successful fix jumps the count to 10 so updates stop at once.
		// Otherwise, updates stop after ten failed callbacks in a row.
		updateCount ++;
		if (errorCode == TencentLocation.ERROR_OK){
			showLocation(tencentLocation);
			updateCount = 10;

		}
		if(updateCount==10){
			mLocationManager = TencentLocationManager.getInstance(mActivity);
			mLocationManager.removeUpdates(this);   //应当在适当的时机(如：Activity.onDestroy())移除定位请求
		}


	}


	@Override
	public void onStatusUpdate(String name, int status, String desc) {

	}
	private  int updateCount=0;

	/**
	 * Returns true when GPS or network location is enabled.
	 */
	private boolean isSystemLocationEnable(){
		LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		boolean bGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean bNetWork = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (bGPS||bNetWork)
		{
			return true;
		}else{
			return false;
		}
	}


	//扫码签到
	@JavascriptInterface
	public void qrcodeSignIn() {
		// Without camera permission this only shows the prompt. The scanner does not start until
		// the page calls again after the permission is granted.
		int permission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA);
		if(permission!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, 1);
		}else{
			Intent intent = new Intent(mActivity, CaptureActivity.class);
			// The scan result goes back to the activity under AppWebView.SIGN_REQUEST_CODE.
			mActivity.startActivityForResult(intent, AppWebView.SIGN_REQUEST_CODE);
			MobclickAgent.onEvent(mActivity,"app_qrCodeScan");
		}
	}
	



	//用户退出登录
	@JavascriptInterface
	public void loginOut() {

		Intent intent = new Intent(mActivity, LoginActivity.class);
		// Removes the saved login flag and user key, so the login screen starts without a
		// signed-in user.
		AccessSSOKeeper.removeLocalFileInfo(mActivity, "isLogin");
		AccessSSOKeeper.removeLocalFileInfo(mActivity, "userKey");
		mActivity.startActivity(intent);
		mActivity.finish();
		// Also removes session cookies, so the WebView no longer sends the old session.
		CookieManager.getInstance().removeSessionCookie();
		MobclickAgent.onEvent(mActivity, "appLogout");
	}

}
