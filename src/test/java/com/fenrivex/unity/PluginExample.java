/*
 * Builds the game's activity, hands it to both MyPlugin and FirebaseTopicAndCampagin through their
 * static fields, and prints what a few calls return or do, including the topics subscribed, the
 * alarms scheduled, the log lines and the analytics events.
 */
package com.fenrivex.unity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.FirebaseTopicAndCampagin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: builds the game's activity, hands it to the plugin as Unity's scripts do,
 * and prints what a few of the plugin's calls return or do. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() {
        MessagingUnityPlayerActivity activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        MyPlugin.mainActivity = activity;
        // FirebaseTopicAndCampagin keeps its own activity reference, separate from MyPlugin's, so
        // both must be set.
        FirebaseTopicAndCampagin.mainActivity = activity;

        System.out.println("getLanguageCode() = " + MyPlugin.getInstance().getLanguageCode());
        System.out.println("getTimeDelta() = " + MyPlugin.getInstance().getTimeDelta());

        FirebaseTopicAndCampagin.getInstance().RegisterFirebase_Topic("0", "news");
        // The subscription's outcome is posted to the main looper, so it has to idle before the
        // topic list and logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("RegisterFirebase_Topic(\"0\", \"news\"): subscribed topics "
                + FirebaseMessaging.getInstance().getSubscribedTopics() + ", alarms scheduled "
                + shadowOf(activity.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
        // The topic call writes its outcome under the "ContentValues" tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ContentValues")) {
            System.out.println("  log: " + item.msg);
        }

        FirebaseTopicAndCampagin.getInstance().AddEventFirebase("level_start");
        System.out.println("AddEventFirebase(\"level_start\"): analytics got "
                + FirebaseAnalytics.getInstance(activity).getLoggedEvents());
    }
}
