/*
 * Robolectric tests of QuadenixDevice as the game drives it through QuadenixUnityPlayerActivity.
 * Each test builds a fresh activity and device, sets shadows (telephony, connectivity, alarms,
 * notifications, permissions) to a known state, calls the device and checks its result or what it
 * left behind. Messages to the game are read back from UnityPlayer's log tag "Unity". Permission
 * answers are delivered by calling onRequestPermissionsResult by hand. Alarms are fired through
 * ShadowAlarmManager, with the main looper idled so the work they post runs before asserting.
 */
package com.quadenix.andutils;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class QuadenixDeviceTest {

    /**
     * One-element result arrays are enough because the activity reads only grantResults[0].
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    private QuadenixUnityPlayerActivity activity;
    private QuadenixDevice device;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the device works against
        // a live activity.
        activity = Robolectric.buildActivity(QuadenixUnityPlayerActivity.class).setup().get();
        device = new QuadenixDevice(activity);
    }

    private void grant(String permission) {
        // This only changes what permission checks report; it never calls the activity's result
        // callback.
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    private TelephonyManager phone() {
        return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private List<String> sentToGame() {
        // Each message is gameObject, method and message joined by single spaces, so an empty
        // message leaves a trailing space, as in "Game PhoneNumber ".
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private void assertNotification(String title, String text) {
        // Only the first entry of getAllNotifications is checked; the text goes through toString
        // because EXTRA_TEXT is stored as a CharSequence.
        Notification notification = notifications().get(0);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void deviceIdIsThePhonesElseAndroidId() {
        // ANDROID_ID is the fallback: it is returned without READ_PHONE_STATE, and also with it
        // while the phone has no device id. A set telephony id wins.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(phone()).setReadPhoneStatePermission(false);
        assertEquals("a1b2c3", device.getDeviceId());
        shadowOf(phone()).setReadPhoneStatePermission(true);
        assertEquals("a1b2c3", device.getDeviceId());
        shadowOf(phone()).setDeviceId("356938035643809");
        assertEquals("356938035643809", device.getDeviceId());
    }

    @Test
    public void countryCodeIsTheNetworks() {
        // The network country ISO is returned unchanged, lower case included.
        shadowOf(phone()).setNetworkCountryIso("kr");
        assertEquals("kr", device.getCountryCode());
    }

    @Test
    public void hasConnectionOnlyWhenConnected() {
        // Robolectric's default active network is connected, so this passes with no setup; a
        // disconnected network and then no network at all must both read as false.
        assertTrue(device.hasConnection());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(device.hasConnection());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(device.hasConnection());
    }

    @Test
    public void versionIsTheManifests() {
        // The expected values are the version the tested package declares, so they follow its
        // manifest.
        assertEquals("1.0", device.getVersionName());
        assertEquals(1, device.getVersionCode());
    }

    @Test
    public void heapStatsHaveEveryKey() throws Exception {
        // Heap figures vary per run, so only key presence is checked; a result that is not a JSON
        // object makes the constructor throw.
        JSONObject stats = new JSONObject(device.getVmHeapStats());
        for (String key : new String[] {"vmFree", "vmMax", "vmHeap", "vmAllocated", "nativeAllocated",
                "totalAllocated", "nativeHeap", "processors", "lowMemory"}) {
            assertTrue(key, stats.has(key));
        }
    }

    @Test
    public void phoneNumberWithPermission() {
        // With READ_PHONE_STATE granted beforehand, the number comes back from the call itself.
        grant(READ_PHONE_STATE);
        shadowOf(phone()).setLine1Number("01012345678");
        assertEquals("01012345678", device.getDevicePhoneNumber("Game"));
    }

    @Test
    public void phoneNumberAsksThenReachesTheGame() {
        shadowOf(phone()).setLine1Number("01012345678");
        // Without the permission the call returns "" and requests READ_PHONE_STATE under code
        // 1000, the code the activity maps to PhoneNumber.
        assertEquals("", device.getDevicePhoneNumber("Game"));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[] {READ_PHONE_STATE}, request.requestedPermissions);

        // The denial sends an empty PhoneNumber. Both replies go to "Game", so the earlier call
        // must have stored that name in unityCs.
        activity.onRequestPermissionsResult(1000, request.requestedPermissions, DENIED);
        // The grant must precede the GRANTED answer, because the activity then calls
        // getDevicePhoneNumber again, which would return "" without the permission.
        grant(READ_PHONE_STATE);
        activity.onRequestPermissionsResult(1000, request.requestedPermissions, GRANTED);
        assertEquals(List.of("Game PhoneNumber ", "Game PhoneNumber 01012345678"), sentToGame());
    }

    @Test
    public void testNotificationsPost() {
        // The expected text of the first notification includes a trailing space after "subtitle".
        device.setTest();
        assertNotification("test title", "subtitle ");

        device.setTest2();
        assertNotification("test", "subtest");
        // getIdentifier gives 0 when no drawable named app_icon exists, so this first confirms the
        // resource is packaged before its id is compared with the small icon.
        int icon = activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName());
        assertTrue(icon != 0);
        assertEquals(icon, notifications().get(0).getSmallIcon().getResId());
    }

    /**
     * Requires the next alarm to repeat every INTERVAL_DAY, fires it and idles the main looper so
     * the broadcast's work runs. It throws a NullPointerException when nothing is scheduled.
     */
    private void fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dailyAlarmPostsOnceADay() {
        // Today is formatted with the same pattern the range check uses, and is passed as both
        // start and end, so the inclusive comparison passes.
        String today = new SimpleDateFormat(service_restart.DATE_FORMAT_NOW).format(new Date());
        device.setAlarm("title", "subtitle", today, today);
        fireAlarm();
        assertEquals(1, notifications().size());
        assertNotification("title", "subtitle");

        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // A second firing on the same day posts nothing even after the first notification is
        // cleared; the next test resets this guard through the "today" preference.
        fireAlarm();
        assertEquals(0, notifications().size());
    }

    @Test
    public void dailyAlarmPostsNothingOutsideItsDatesOrWithoutTitle() {
        // The cases are a past range, a future range, an unparsable start that makes the date
        // check fail, and an empty title with empty dates; none may post.
        String[][] cases = {{"title", "2000-01-01", "2000-12-31"}, {"title", "2999-01-01", "2999-12-31"},
                {"title", "someday", "2999-12-31"}, {"", "", ""}};
        for (String[] c : cases) {
            device.setAlarm(c[0], "subtitle", c[1], c[2]);
            // Removing "today" resets the once-a-day record, so each case is judged only by its
            // own title and dates; commit() writes before the alarm fires.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("today").commit();
            fireAlarm();
            // The start date labels a failing case.
            assertEquals(c[1], 0, notifications().size());
        }
    }

    @Test
    public void cancelLeavesNoAlarm() {
        // The alarm is scheduled even with empty dates; cancelling must remove it entirely.
        device.setAlarm("title", "subtitle", "", "");
        device.setAlarmCancle();
        AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertEquals(0, shadowOf(alarm).getScheduledAlarms().size());
    }

    @Test
    public void apkInstallDownloadsThenStartsTheInstaller() throws Exception {
        // 5000 zero bytes are served by a local server on port 0, which lets the system choose a
        // free port.
        byte[] apk = new byte[5000];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        // AsyncTask work now runs on the calling thread, so the download finishes inside
        // apkInstall and only main-looper posts remain for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // With the permission already granted, apkInstall downloads at once instead of asking.
            grant(WRITE_EXTERNAL_STORAGE);
            device.apkInstall(url + "/app.apk", "Game");
            shadowOf(Looper.getMainLooper()).idle();
            // The download is saved as aaa.apk in the app's files directory, whatever the URL's
            // file name.
            assertArrayEquals(apk, Files.readAllBytes(new File(activity.getFilesDir(), "aaa.apk").toPath()));
            // Progress reaches the game as ViewProgress: 0 first, then 100 and -1 last. Values in
            // between depend on read sizes, so only the ends are checked.
            List<String> progress = sentToGame();
            assertEquals("Game ViewProgress 0", progress.get(0));
            assertEquals(List.of("Game ViewProgress 100", "Game ViewProgress -1"), progress.subList(progress.size() - 2, progress.size()));
            Intent installer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
            // The installer receives a content URI under the provider authority, not a file path.
            assertEquals("content", installer.getData().getScheme());
            assertEquals("com.quadenix.andutils.provider", installer.getData().getAuthority());

            // The server has no /missing.apk context and answers 404. The failure shows a toast
            // with the expected Korean text and starts no installer.
            device.apkInstall(url + "/missing.apk", "Game");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("설치에 실패하였습니다"));
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            // The port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void apkInstallAsksForWritePermission() {
        // Without the permission, apkInstall only requests WRITE_EXTERNAL_STORAGE under code 1001,
        // so nothing needs to listen on that URL.
        device.apkInstall("http://127.0.0.1/app.apk", "Game");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Each answer is forwarded as WritePermission "false" or "true" to "Game", the name
        // apkInstall must have stored in unityWDCs.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, DENIED);
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, GRANTED);
        assertEquals(List.of("Game WritePermission false", "Game WritePermission true"), sentToGame());
    }
}
