/*
 * Handles the "Notify" broadcast and posts at most one reminder notification per calendar day. It
 * uses the title, subtitle, start and end values that QuadenixDevice.setAlarm stores in the
 * default SharedPreferences. A "today" key records the last day handled, so repeated deliveries on
 * the same date do nothing.
 */
package com.quadenix.andutils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class service_restart extends BroadcastReceiver {

    static final String ACTION = "Notify";
    private Handler handler;
    public static final String DATE_FORMAT_NOW = "yyyy-MM-dd";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION)) {

            SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The empty default makes the first broadcast ever received count as a new day.
            String today = _sharedPreferences.getString("today","");

            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
            // Dates are compared as yyyy-MM-dd strings in the device's default time zone, so two
            // deliveries on the same local date format the same and the second is skipped.
            if(!today.equals(sdf.format(c.getTime()))) {
                SharedPreferences.Editor editor = _sharedPreferences.edit();
                // The day is recorded before the range and title checks, so a day that produces no
                // notification is still marked as handled.
                editor.putString("today", sdf.format(c.getTime()));
                editor.commit();

                String title = _sharedPreferences.getString("title","");
                String start = _sharedPreferences.getString("start","");
                String end = _sharedPreferences.getString("end","");

                // Notifies only when a title is stored and either bound is empty or
                // Util.dateCompareToday accepts start and end; an empty title always suppresses
                // it.
                if(("".equals(start) || "".equals(end) || Util.dateCompareToday(start, end)) && !"".equals(title)) {
                    runNotify(context);
                }
            }
         }
       }

    public void runNotify(Context _context)
    {
        try{

            SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
            String title = _sharedPreferences.getString("title","");
            String subtitle = _sharedPreferences.getString("subtitle","");

            Resources res = _context.getResources();
            int icon = res.getIdentifier("app_icon", "drawable", _context.getPackageName());
            long when = System.currentTimeMillis();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Notification notification = new Notification(icon, title, when);
            }else{

                Uri soundUri	= RingtoneManager.getActualDefaultRingtoneUri(_context, RingtoneManager.TYPE_NOTIFICATION);
                Intent newIntent;
                newIntent = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
                // If the package has no launch intent, the exception from setFlags is swallowed by
                // the catch below and nothing is posted.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(_context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Vibrates for 1000 ms with no delay, half the duration used by
                // QuadenixDevice.runNotify.
                Notification notify =  new Notification.Builder(_context)
                        .setContentTitle(title)
                        .setContentText(subtitle).setSmallIcon(icon)
                        .setSound(soundUri)
                        .setVibrate(new long[] { 0, 1000 }).setContentIntent(contentIntent).build();
                notify.flags |= Notification.FLAG_AUTO_CANCEL;

                NotificationManager notificationManager = (NotificationManager) _context .getSystemService(_context.NOTIFICATION_SERVICE);
                // Id 0 replaces any earlier notification posted by either class.
                notificationManager.notify(0, notify);
            }

        }catch(Exception e)
        {

        }
    }
}
