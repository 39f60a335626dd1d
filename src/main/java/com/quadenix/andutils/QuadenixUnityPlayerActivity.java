/*
 * Sends the answers to this activity's permission requests back to the Unity game. Request code
 * 1000 sends the phone number, or an empty string when refused, to the object named in unityCs.
 * Request code 1001 sends whether writing was allowed to unityWDCs. Both names must be set before
 * the answer arrives.
 */
package com.quadenix.andutils;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class QuadenixUnityPlayerActivity extends UnityPlayerActivity {

    public static String unityCs;
    public static String unityWDCs;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, and an empty results array, which Android gives for an
        // interrupted request, counts as refused.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 1000) {
            UnityPlayer.UnitySendMessage(unityCs, "PhoneNumber", granted ? new QuadenixDevice(this).getDevicePhoneNumber(unityCs) : "");
        } else if (requestCode == 1001) {
            UnityPlayer.UnitySendMessage(unityWDCs, "WritePermission", String.valueOf(granted));
        }
    }
}
