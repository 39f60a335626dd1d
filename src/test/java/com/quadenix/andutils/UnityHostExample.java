/*
 * Walks the plug-in end to end as the game would, printing each answer: phone number and device
 * facts, one alarm fired and then cancelled, the two test notifications, and an APK downloaded
 * from a local server. Unlike the unit tests, permission prompts are answered by answer(), which
 * returns a granted result to the request the activity made, so Android's own dispatch calls
 * onRequestPermissionsResult. Each prompt must be answered before the call that needed it is
 * repeated.
 */
package com.quadenix.andutils;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;

/**
 * The start: does what the Unity game does. Android launches QuadenixUnityPlayerActivity, the game's script
 * creates QuadenixDevice(activity) and calls each job; answers are printed, messages to the game are logged as "Unity".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Robolectric's log, including the Unity-tagged messages, goes to standard output beside
        // the printed answers.
        ShadowLog.stream = System.out;
        QuadenixUnityPlayerActivity activity = Robolectric.buildActivity(QuadenixUnityPlayerActivity.class).setup().get();
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // These are the values the telephony shadow reports; the set device id is what getDeviceId
        // prints instead of ANDROID_ID.
        shadowOf(phone).setLine1Number("01012345678");
        shadowOf(phone).setNetworkCountryIso("kr");
        shadowOf(phone).setDeviceId("356938035643809");

        QuadenixDevice device = new QuadenixDevice(activity);
        // No permission yet, so this prints an empty string and leaves a request pending; once
        // answer() grants it, the activity sends the number to Game.
        System.out.println("getDevicePhoneNumber: \"" + device.getDevicePhoneNumber("Game") + "\" (asked for the permission)");
        answer(activity, Manifest.permission.READ_PHONE_STATE);
        System.out.println("getDeviceId: " + device.getDeviceId());
        System.out.println("getCountryCode: " + device.getCountryCode());
        System.out.println("hasConnection: " + device.hasConnection());
        System.out.println("getVersionName: " + device.getVersionName() + ", getVersionCode: " + device.getVersionCode());
        System.out.println("getVmHeapStats: " + device.getVmHeapStats());

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The dates are empty, and the alarm is fired by hand right away rather than after its
        // interval.
        device.setAlarm("오늘의 보상", "접속하세요", "", "");
        System.out.println("setAlarm: alarms scheduled " + alarms.getScheduledAlarms().size() + "; fired");
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Idling runs the broadcast and the work it posts before the notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        print(notifications);
        device.setAlarmCancle();
        System.out.println("setAlarmCancle: alarms scheduled " + alarms.getScheduledAlarms().size());
        device.setTest();
        print(notifications);
        device.setTest2();
        print(notifications);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        server.start();
        // This is the same synchronous executor as in the unit test, so the download completes
        // inside apkInstall.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk";
        // The first call lacks WRITE_EXTERNAL_STORAGE and only prompts; the second, after answer()
        // grants it, downloads.
        device.apkInstall(url, "Game");
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.apkInstall(url, "Game");
        shadowOf(Looper.getMainLooper()).idle();
        // The server stops only after idle, which starts the installer that the last line prints.
        server.stop(0);
        System.out.println("apkInstall: started " + shadowOf(activity).getNextStartedActivity());
    }

    /** Android's answer to the activity's permission request: granted. */
    private static void answer(Activity activity, String permission) {
        // Granting first lets the permission checks that follow pass.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED});
        // The result intent has the shape the permission screen returns. It is delivered to the
        // request's pending startActivityForResult, and with no request pending, the lookup
        // returns null and this throws.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
    }

    private static void print(NotificationManager notifications) {
        // getNotification(0) returns the notification posted under id 0 with no tag, which is the
        // latest one posted there.
        Notification notification = shadowOf(notifications).getNotification(0);
        System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " / "
                + notification.extras.get(Notification.EXTRA_TEXT));
    }
}
