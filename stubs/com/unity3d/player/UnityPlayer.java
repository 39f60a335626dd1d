// Stand-in for Unity's UnityPlayer, the engine that loads this plug-in: it is not rebuilt here.
// UnitySendMessage logs what would reach the game object (tag "Unity"), so a run or a test can see it.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
