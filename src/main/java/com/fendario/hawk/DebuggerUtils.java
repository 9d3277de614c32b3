/*
 * Ends the process when a release build shows signs of debugging: the manifest's debuggable flag,
 * a nonzero TracerPid in the process status file, or an attached Java debugger.
 * checkDebuggableInNotDebugModel runs doCheck once at once, then starts a thread that repeats it
 * every 100 ms. Any check that trips calls System.exit(0).
 */
package com.fendario.hawk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

public class DebuggerUtils {
    private static void exit() {
        System.exit(0);
    }

    /**
     * 检查应用是否为可调试版本（可被调试工具动态调试）
     *
     * @param context Context 对象 用于获取 ApplicationInfo
     * @return true 可调试, false 不可调试
     */
    public static boolean isDebuggable(Context context) {
        // Stays false if reading ApplicationInfo throws, so a failure counts as not debuggable.
        boolean debuggable = false;

        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            debuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception ignored) {

        }

        return debuggable;
    }

    /**
     * TracerPid不为0，说明本应用的进程已经被另一进程跟踪。
     *
     * @return true 已被跟踪 false 未被跟踪
     */
    private static boolean isUnderTraced() {
        // Builds the status path for this process, for example /proc/1234/status for pid 1234.
        String pid = String.format(Locale.US, "/proc/%d/status", android.os.Process.myPid());
        File file = new File(pid);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("TracerPid")) {
                    // A line such as "TracerPid:\t5678" splits into two parts, and the trimmed
                    // second part parses to 5678, which is nonzero, so the result is true.
                    String[] temp = line.split(":");
                    if (temp.length == 2) {
                        int tracerPid = Integer.parseInt(temp[1].trim());
                        if (tracerPid != 0) {
                            return true;
                        }
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            // A read or parse failure lands here, and the method falls through to report not
            // traced.
            e.printStackTrace();
        }

        return false;
    }

    private static void doCheck(Context context) {
        // 检查是否动态调试
        if (isDebuggable (context)) {
            Log.v("Error", "已被动态调试");
            exit();
        }
        // 检查是否被其他恶意进程跟踪
        if (isUnderTraced()) {
            Log.v("Error", "已被其他恶意进程跟踪");
            exit();
        }
        // Debug.isDebuggerConnected 判断
        if (Debug.isDebuggerConnected()) {
            exit();
        }
    }

    public static void checkDebuggableInNotDebugModel(final Context context) {
        Log.e("zxp","状态："+BuildConfig.DEBUG);
        // Checks run only when BuildConfig.DEBUG is false, so debug builds are never killed.
        if (!BuildConfig.DEBUG) {
            doCheck(context);
            // The loop never ends by itself, so the checks keep running until one of them exits
            // the process.
            new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(100);
                        doCheck(context);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

}
