/*
 * Provides two string helpers: an emptiness test and a 24-hour date-time formatter.
 */
package com.fendario.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtil {

    public static boolean isEmpty(String str) {
        // Text made only of whitespace does not count as empty.
        return str == null || str.length() == 0;
    }

    /**
     * 聊天消息的时间格式：yyyy-MM-dd HH:mm:ss
     */
    public static String getStringDate(Date date) {
        // Creates a new formatter on each call, because a SimpleDateFormat is not safe to share
        // across threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }
}
