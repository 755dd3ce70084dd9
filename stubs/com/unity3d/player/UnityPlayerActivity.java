package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player activity. The engine itself is not rebuilt here: this is a plain
 * Activity that the plugin's code can run in.
 */
public class UnityPlayerActivity extends Activity {
}
