// Stand-in for Unity's UnityPlayerActivity, the engine's activity: here a bare Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
