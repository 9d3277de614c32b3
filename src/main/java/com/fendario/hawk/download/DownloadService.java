package com.fendario.hawk.download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.util.ThreadPoolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载新版本安装包到 AppWebView.installAPK 打开的文件，进度交给 ProgressListener 并显示在前台通知里。
 */
public class DownloadService extends Service {

    private static final String CHANNEL_ID = "download";
    private static final int NOTIFICATION_ID = 1;

    private static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private final DownloadBinder binder = new DownloadBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean downloading = new AtomicBoolean(false);
    private NotificationManager notificationManager;
    private ProgressListener progressListener;
    private Activity mActivity;

    public class DownloadBinder extends Binder {

        public void setProgressListenerInBinder(ProgressListener listener, Activity activity) {
            progressListener = listener;
            mActivity = activity;
        }

        /**
         * Downloads on the shared thread pool; a call while a download runs is ignored.
         */
        public void startDownload(final String url) {
            if (!downloading.compareAndSet(false, true)) {
                return;
            }
            ThreadPoolUtils.execute(new Runnable() {
                @Override
                public void run() {
                    download(url);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(0));
        return START_NOT_STICKY;
    }

    /**
     * The same file AppWebView.installAPK opens: serverVersion names it, else the URL's last
     * segment does.
     */
    private File getApkFile(String url) {
        String readVersion = AccessSSOKeeper.readLocalFileInfo(this, "serverVersion");
        String fileName = "/androidSuitePlusV" + readVersion + ".apk";
        if (TextUtils.isEmpty(readVersion)) {
            fileName = "/" + url.substring(url.lastIndexOf("/") + 1);
        }
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            path = getExternalFilesDir("").getAbsolutePath();
        } else {
            path = getFilesDir().getAbsolutePath();
        }
        return new File(path + fileName);
    }

    private void download(String url) {
        final ProgressListener listener = progressListener;
        final Activity activity = mActivity;
        File apkFile = null;
        try {
            apkFile = getApkFile(url);
            Request request = new Request.Builder().url(url).build();
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                ResponseBody body = response.body();
                long total = body.contentLength();
                int lastProgress = -1;
                long done = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(apkFile)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        done += len;
                        if (total > 0) {
                            int progress = (int) Math.min(100, done * 100 / total);
                            if (progress != lastProgress && progress < 100) {
                                lastProgress = progress;
                                reportProgress(progress, listener, activity);
                            }
                        }
                    }
                }
                reportProgress(100, listener, activity);
            }
        } catch (IOException | IllegalArgumentException e) {
            if (apkFile != null) {
                apkFile.delete();
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                }
            });
        } finally {
            downloading.set(false);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopForeground(true);
                }
            });
        }
    }

    private void reportProgress(final int progress, final ProgressListener listener, Activity activity) {
        notificationManager.notify(NOTIFICATION_ID, buildNotification(progress));
        if (listener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(progress);
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(int progress) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在下载")
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true)
                .build();
    }
}
