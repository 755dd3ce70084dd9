package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for Firebase's Unity messaging activity, the game's launcher activity: plain.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
