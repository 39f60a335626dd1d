/*
 * Static helpers for the alarm code: the current clock time as the first trigger, a broadcast
 * PendingIntent aimed at service_restart with its ACTION, and an inclusive check that today lies
 * in a date range.
 */
package com.quadenix.andutils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {

    /**
     * 첫 알람 시간 (지금)
     */
    public static long getCalendarNotify() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static PendingIntent pendingIntent(Context context) {
        Intent intent = new Intent(context, service_restart.class);
        intent.setAction(service_restart.ACTION);
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT means repeated calls match one
        // PendingIntent instead of creating separate ones.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 오늘이 start ~ end 사이이면 true
     */
    public static boolean dateCompareToday(String start, String end) {
        SimpleDateFormat sdf = new SimpleDateFormat(service_restart.DATE_FORMAT_NOW);
        try {
            // Formatting and then parsing now through the same pattern drops whatever the pattern
            // leaves out. With start = end = today's formatted string, neither before nor after
            // holds, so the result is true. An unparsable bound such as "someday" throws and gives
            // false.
            Date today = sdf.parse(sdf.format(Calendar.getInstance().getTime()));
            return !today.before(sdf.parse(start)) && !today.after(sdf.parse(end));
        } catch (Exception e) {
            return false;
        }
    }
}
