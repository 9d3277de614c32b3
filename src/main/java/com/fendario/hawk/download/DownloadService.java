/*
 * Downloads an APK on the shared thread pool and writes it to app storage. Percentages go to a
 * notification and, on the bound activity's UI thread, to a ProgressListener. A caller binds,
 * calls setProgressListenerInBinder, then calls startDownload. The notification goes to the
 * foreground only when the service is also started through onStartCommand. An AtomicBoolean allows
 * one download at a time.
 */
package com.fendario.hawk.download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.fendario.common.AccessSSOKeeper;
import com.fendario.util.ThreadPoolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** 下载新版本安装包，进度交给 ProgressListener 并显示在前台通知里。 */
public class DownloadService extends Service {

    private static final String CHANNEL_ID = "download";
    /**
     * One id serves the foreground notification and every progress update, so each update replaces
     * the notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    private static final OkHttpClient okHttpClient = new OkHttpClient();

    private final AtomicBoolean downloading = new AtomicBoolean();
    private NotificationManager notificationManager;
    private ProgressListener progressListener;
    /**
     * Must be set before startDownload, because every progress step and the final cleanup post
     * through it.
     */
    private Activity mActivity;

    public class DownloadBinder extends Binder {

        public void setProgressListenerInBinder(ProgressListener listener, Activity activity) {
            progressListener = listener;
            mActivity = activity;
        }

        /** Downloads on the shared thread pool; a call while a download runs is ignored. */
        public void startDownload(String url) {
            // A second tap while a download runs finds the flag true and is ignored until the
            // finally block in download clears it.
            if (downloading.compareAndSet(false, true)) {
                ThreadPoolUtils.execute(() -> download(url));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(0));
        return START_NOT_STICKY;
    }

    /** Named by serverVersion, else by the URL's last segment, as installAPK expects. */
    private File getApkFile(String url) {
        String version = AccessSSOKeeper.readLocalFileInfo(this, "serverVersion");
        // With serverVersion "2.1" the file is androidSuitePlusV2.1.apk. Without a version, a URL
        // ending in "/app.apk" gives app.apk.
        String name = TextUtils.isEmpty(version)
                ? url.substring(url.lastIndexOf("/") + 1) : "androidSuitePlusV" + version + ".apk";
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return new File(mounted ? getExternalFilesDir("") : getFilesDir(), name);
    }

    private void download(String url) {
        File apkFile = getApkFile(url);
        try (Response response = okHttpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // contentLength is -1 when the server sends no length.
            long total = response.body().contentLength();
            long done = 0;
            int last = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(apkFile)) {
                for (int len; (len = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, len);
                    done += len;
                    // With a total of 1,000,000 bytes, 500,000 done gives 50. An unknown total
                    // gives 100, which the next check holds back, so only the final report is
                    // sent.
                    int progress = total > 0 ? (int) (done * 100 / total) : 100;
                    // Reporting only changed values avoids one notification per 8 KB buffer. The
                    // value 100 is kept for the report after the file is closed.
                    if (progress != last && progress < 100) {
                        last = progress;
                        reportProgress(progress);
                    }
                }
            }
            reportProgress(100);
        } catch (IOException | IllegalArgumentException e) {
            // Removes the partial file so a failed download leaves nothing behind.
            apkFile.delete();
            mActivity.runOnUiThread(() -> Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show());
        } finally {
            // Cleared after success and failure alike, so the next startDownload can run.
            downloading.set(false);
            mActivity.runOnUiThread(() -> stopForeground(true));
        }
    }

    private void reportProgress(int progress) {
        notificationManager.notify(NOTIFICATION_ID, buildNotification(progress));
        mActivity.runOnUiThread(() -> progressListener.onProgress(progress));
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
