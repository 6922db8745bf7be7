package com.selvero.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server and the screens write them.
 */
public class DateUtil {

    /**
     * 今天的日期, yyyy-MM-dd
     */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * A server time "yyyy-MM-dd HH:mm:ss" shown to the minute; text that can't be read comes back
     * unchanged.
     */
    public static String getFormatDateTime(String dateTime) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dateTime);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date);
        } catch (Exception e) {
            return dateTime;
        }
    }
}
