/*
 * Exposes device, app and memory queries, plus alarm, notification and APK-install actions, to a
 * Unity player activity that passes itself in, so every method shares one Context and Activity.
 * Reading the phone number and installing an APK check a runtime permission first. When the
 * permission is missing, they store the Unity callback object name in a static field of
 * QuadenixUnityPlayerActivity and request the permission instead of going on. setAlarm saves
 * title, subtitle, start and end to the default SharedPreferences and schedules a daily repeating
 * alarm; service_restart later reads those same keys. APK installs download on a background
 * AsyncTask, report percentages to Unity by message, and then launch the system installer.
 */
package com.quadenix.andutils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class QuadenixDevice {

    /**
     * Both fields hold the same activity object: the Context view is used for services and
     * resources, and the Activity view for permission requests and for starting the installer.
     */
    private Context _context;
    private Activity _activity;
    // 1 second = 1000 milli second.
    private static final int ONE_MINUES = 1000 * 60;
    // every 5 second.
    private static final int FIVE_SECOND = 5000;

    /**
     * Takes the player activity because requestPermissions, runOnUiThread and startActivity below
     * need an Activity, not only a Context.
     */
    public QuadenixDevice(QuadenixUnityPlayerActivity quadenixUnityPlayerActivity) {
        this._context = quadenixUnityPlayerActivity;
        this._activity = quadenixUnityPlayerActivity;
    }

    /**
     * 퍼미션 함수
     * */
    public boolean isHavePhonePermission()
    {
        // Stays 0 if the package lookup fails, which sends an M or later device down the
        // PermissionChecker branch.
        int targerVersion = 0;
        try {
            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            targerVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Below Android M, permissions are granted at install time, so the method returns true
        // without checking.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Apps targeting M or later use the platform runtime check. Apps with an older target
            // go through PermissionChecker, which also reports app-op denials the user can set in
            // system settings.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targerVersion >= Build.VERSION_CODES.M) {
                if (_context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                if (PermissionChecker.checkSelfPermission(_context, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    public String getDevicePhoneNumber(String cs) {

        // Returns "" when the permission is missing, because the permission request is
        // asynchronous and this call cannot wait for the answer.
        String number="";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isHavePhonePermission()){
                number = getPhoneNum();
            } else{
                // Saves cs in a static field of the activity before the asynchronous request,
                // since the user's answer arrives after this call has returned.
                QuadenixUnityPlayerActivity.unityCs = cs;
                _activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1000);
            }
        } else {
            number = getPhoneNum();
        }
        return number;
    }

    /**
     * getLine1Number may return null or an empty string when the SIM does not store the number.
     */
    private String getPhoneNum(){
        TelephonyManager telephonyManager = (TelephonyManager) this._context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getLine1Number();
    }

    /**
     * 디바이스 아이디를 리턴한다. 없으면 ANDROID_ID를 사용한다.
     * @return
     */
    public String getDeviceId() {

        String deviceId = null;
        // Any exception from the telephony lookup, such as a missing permission, is swallowed so
        // that the ANDROID_ID fallback below still runs.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this._context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
        } catch (Exception e) { }
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(this._context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * 컨트리 코드를 리턴한다.
     * @return
     */
    public String getCountryCode() {

        // Returns the ISO country code of the currently registered network, which can be empty
        // when there is no network.
        TelephonyManager telephonyManager = (TelephonyManager) this._context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkCountryIso();
    }

    /**
     * 네트워크 체크
     * @return
     */
    public boolean hasConnection() {

        ConnectivityManager cm = (ConnectivityManager) this._context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // All three conditions must hold; getActiveNetworkInfo is queried each time, and a null
        // result short-circuits the other two checks.
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected());

    }

    /**
     * 어플리케이션의 버전 이름을 넘겨준다.
     * @return
     */
    public String getVersionName() {

        // On failure this returns the four-character string "null", not a null reference, so a
        // caller testing for null will not see the failure.
        String app_ver = "null";
        try {
            app_ver = this._context.getPackageManager().getPackageInfo(this._context.getPackageName(), 0).versionName;
        } catch (Exception e) { }
        return app_ver;

    }

    /**
     * 어플리케션의 버전 코드를 반환한다.
     * @return
     */
    public int getVersionCode() {

        // -1 marks a failed lookup.
        int app_ver = -1;
        try {
            app_ver = this._context.getPackageManager().getPackageInfo(this._context.getPackageName(), 0).versionCode;
        } catch (Exception e) { }
        return app_ver;
    }

    /**
     * Returns a string containing a concise, human-readable description of this runtime.
     *
     * @return a printable representation of this runtime.
     */
    public String getVmHeapStats() {
        Runtime r = Runtime.getRuntime();
        final int processors = r.availableProcessors();

        final long maxMem = r.maxMemory();
        final long heap = r.totalMemory();
        final long freeMem = r.freeMemory();

        final long nAllocated = Debug.getNativeHeapAllocatedSize();
        final long nHeap = Debug.getNativeHeapSize();

        // All values are bytes. Example: totalMemory 64 MB and freeMemory 16 MB give vmAlloc 48
        // MB; with 20 MB of native allocation, totalAllocated is 68 MB.
        final long vmAlloc = heap - freeMem;
        final long totalAllocated = nAllocated + vmAlloc;

        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        final ActivityManager am = (ActivityManager) _context.getSystemService(_context.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);
        // lowMemory is the system-wide flag from ActivityManager, not this process's own state.
        final boolean lowMem = mi.lowMemory;

        JSONObject j = new JSONObject();
        try{
            j.put("vmFree", freeMem);
            j.put("vmMax", maxMem);
            j.put("vmHeap", heap);
            j.put("vmAllocated", vmAlloc);
            j.put("nativeAllocated", nAllocated);
            j.put("totalAllocated", totalAllocated);
            j.put("nativeHeap", nHeap);
            j.put("processors", processors);
            j.put("lowMemory", lowMem);
        }catch (Exception e){
            // Any failure returns a string starting with "Error: " rather than JSON, so a caller
            // that parses the result must handle both forms.
            return "Error: " + e.toString();
        }

        return j.toString();
    }

    public void setAlarm(String title, String subtitle, String start, String end){
        SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putString("title", title);
        editor.putString("subtitle", subtitle);
        editor.putString("start", start);
        editor.putString("end", end);
        // commit writes synchronously, so the values are stored before the alarm is scheduled;
        // service_restart reads them when the alarm fires.
        editor.commit();

        AlarmManager alarm = (AlarmManager) _context.getSystemService(_context.ALARM_SERVICE);
        // An inexact daily repeat lets the system batch deliveries, so the firing time may drift.
        // RTC_WAKEUP wakes the device at the wall-clock time from Util.getCalendarNotify().
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, Util.getCalendarNotify(), AlarmManager.INTERVAL_DAY, Util.pendingIntent(_context));
	}

    public void setAlarmCancle(){
        AlarmManager am = (AlarmManager) _context.getSystemService(_context.ALARM_SERVICE);
        // cancel removes alarms whose PendingIntent matches by Intent equality, so
        // Util.pendingIntent must build the same intent here as in setAlarm.
        am.cancel(Util.pendingIntent(_context));
    }

    public void setTest(){
        // Posts a notification at once with fixed text, skipping both the alarm and the stored
        // preferences.
        runNotify(_context);
    }

    public void runNotify(Context _context)
    {
        try{
            String title = "test title";
            String subtitle = "subtitle ";

            Resources res = _context.getResources();
            // Looks up the drawable named app_icon at run time; getIdentifier returns 0 if no such
            // resource exists.
            int icon = res.getIdentifier("app_icon", "drawable", _context.getPackageName());
            long when = System.currentTimeMillis();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                Notification notification = new Notification(icon, title, when);
            }else{
                Uri soundUri	= RingtoneManager.getActualDefaultRingtoneUri(_context, RingtoneManager.TYPE_NOTIFICATION);

                Intent newIntent= null;
                try
                {

                    newIntent = _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName());
                    // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the launch
                    // activity to the front and removes the activities above it, instead of
                    // stacking a new instance.
                    newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                }catch(Exception e)
                {
                    e.printStackTrace();
                }
                // FLAG_UPDATE_CURRENT with request code 0 reuses any existing matching
                // PendingIntent and replaces its extras.
                PendingIntent contentIntent = PendingIntent.getActivity(_context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The vibration pattern {0, 2000} means no delay, then 2000 ms of vibration.
                Notification notify =  new Notification.Builder(_context)
                        .setContentTitle(title)
                        .setContentText(subtitle).setSmallIcon(icon)
                        .setSound(soundUri)
                        .setVibrate(new long[] { 0, 2000 }).setContentIntent(contentIntent).build();
                // FLAG_AUTO_CANCEL dismisses the notification when the user taps it.
                notify.flags |= Notification.FLAG_AUTO_CANCEL;

                NotificationManager notificationManager = (NotificationManager) _context .getSystemService(_context.NOTIFICATION_SERVICE);
                // The fixed id 0 means each call replaces the previous notification, including one
                // posted by service_restart.
                notificationManager.notify(0, notify);
            }

        }catch(Exception e)
        {

        }
    }

    /**
     * Same decision logic as isHavePhonePermission, applied to WRITE_EXTERNAL_STORAGE.
     */
    public boolean isHaveWritePermission()
    {
        int targerVersion = 0;
        try {
            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            targerVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && targerVersion >= Build.VERSION_CODES.M) {
                if (_context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                if (PermissionChecker.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * apkfile is the download URL and cs is the Unity object that receives ViewProgress messages;
     * the task receives them as f_url[0] and f_url[1].
     */
    public void apkInstall(String apkfile, String cs)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isHaveWritePermission()){
                new DownloadFileFromURL().execute(apkfile, cs);
            } else{
                // Uses a static field separate from unityCs, and request code 1001 rather than
                // 1000, keeping the install callback apart from the phone-number one.
                QuadenixUnityPlayerActivity.unityWDCs = cs;
                _activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
            }
        } else {
            new DownloadFileFromURL().execute(apkfile, cs);
        }
    }

    public void setTest2(){
        SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(_context);
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        editor.putString("title", "test");
        editor.putString("subtitle", "subtest");
        editor.commit();

        // The runnable is queued after commit, so the title and subtitle written above are already
        // stored when it runs.
        _activity.runOnUiThread(new DevNotifyRunnable(_activity));
    }
    /**
     * Background Async Task to download file
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background writes
         * visible on the UI thread.
         */
        private boolean isOk = false;
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {

                Log.d("doInBackground", f_url[0]);
                // Sends "0" before connecting, so Unity sees the download start even if the
                // connection then fails.
                publishProgress("0", f_url[1]);

                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();

                // getContentLength returns -1 when the server sends no length; in that case only
                // the "0" and "-1" messages reach Unity.
                int lenghtOfFile = conection.getContentLength();
                input = new BufferedInputStream(url.openStream(), 8192);
                // The file always has the fixed name aaa.apk in the app's private files directory.
                // Any earlier copy is deleted first, and the FileOutputStream then creates it
                // fresh.
                File apkFile = new File(_context.getFilesDir().toString() + "/aaa.apk");

                if (apkFile.exists()) {
                    apkFile.delete();
                }

                output = new FileOutputStream(_context.getFilesDir().toString()
                        + "/aaa.apk");

                byte data[] = new byte[1024];

                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The percent is computed in long: for a 50,000,000-byte file, total*100
                    // reaches 5e9, beyond int range. For example, 512,000 of 1,024,000 bytes gives
                    // 50. A message goes out for every 1024-byte chunk, so the same value repeats.
                    if (lenghtOfFile > 0) publishProgress(""+(int)((total*100)/lenghtOfFile), f_url[1]);
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                isOk = true;
            }catch (Exception e){
                isOk = false;
                errorMessage = e.getMessage();
                Log.e("Error: ", e.getMessage());
                // Closes both streams on a best-effort basis; errors while closing are ignored.
                try { if (output != null) output.close(); if (input != null) input.close(); } catch (Exception e2) { }
            }

            // "-1" is sent after both success and failure to mark the end for Unity; the outcome
            // itself appears only on the Android side, in onPostExecute.
            publishProgress("-1", f_url[1]);
            return null;
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread. progress[1] is the Unity object name and progress[0] is the
            // percent string, or "-1" at the end.
            UnityPlayer.UnitySendMessage(progress[1], "ViewProgress", progress[0]);
        }

        /**
         * After completing background task start the installer
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            if(isOk) {

                File toInstall = new File(_context.getFilesDir().toString() + "/aaa.apk");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    Uri apkUri = FileProvider.getUriForFile(_activity, "com.quadenix.andutils.provider", toInstall);
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(apkUri);
                    // The read grant lets the installer open the content URI; setFlags replaces
                    // any flags set earlier.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    _activity.startActivity(intent);

                } else {
                    toInstall.setReadable(true, false);
                    Uri apkUri = Uri.fromFile(toInstall);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    _activity.startActivity(intent);
                }
            } else{
                // The long toast appends the exception message, which prints as "null" when the
                // exception carried none.
                Toast.makeText(_context, "설치에 실패하였습니다 " + errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
