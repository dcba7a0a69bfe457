// Stand-in for the Unity engine's player activity, which these machines lack: a plain Activity with no player.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
