/*
 * Checks FirebaseTopicAndCampagin against the Firebase and Ads stubs and Robolectric's alarm
 * shadow: topic subscription, analytics events, test device registration and the login bonus
 * alarms. The activity is set as the class's static mainActivity before each test, and the locale
 * is restored afterwards because the last test changes it.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTopicAndCampaginTest {
    private final FirebaseTopicAndCampagin firebase = FirebaseTopicAndCampagin.getInstance();
    private final Locale locale = Locale.getDefault();
    private MessagingUnityPlayerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        FirebaseTopicAndCampagin.mainActivity = activity;
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Lists the alarms the class scheduled through the activity's AlarmManager.
        return shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static Intent intentOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The broadcast intent saved in an alarm's PendingIntent carries the notification_id and
        // message extras.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void topicsAreSubscribedAndUnsubscribed() {
        // "0" subscribes and "1" unsubscribes; completion is posted to the main looper, hence the
        // idle after each call.
        firebase.RegisterFirebase_Topic("0", "vip");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("vip"));
        // Each call logs one line in order, so the third call's line is at index 2.
        assertEquals("vip Subscribed", ShadowLog.getLogsForTag("ContentValues").get(0).msg);

        firebase.RegisterFirebase_Topic("1", "vip");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("vip"));

        // A topic with a space fails, and the failure is logged rather than thrown.
        firebase.RegisterFirebase_Topic("0", "no spaces");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no spaces Subscribe failed", ShadowLog.getLogsForTag("ContentValues").get(2).msg);
    }

    @Test
    public void eventReachesAnalyticsWithItemId() {
        firebase.AddEventFirebase("buy_chips");
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(activity).getLoggedEvents();
        Pair<String, Bundle> last = events.get(events.size() - 1);
        assertEquals("buy_chips", last.first);
        // Every event is logged with ITEM_ID "1".
        assertEquals("1", last.second.getString(FirebaseAnalytics.Param.ITEM_ID));
    }

    @Test
    public void testDevicesReachAdsButNoAlarmWithoutActivity() {
        // Without an activity, the test devices are still registered, but no alarm is scheduled.
        FirebaseTopicAndCampagin.mainActivity = null;
        firebase.SetupTestDeviceID();
        // The test expects exactly six test device ids, including this one.
        assertEquals(6, MobileAds.getRequestConfiguration().getTestDeviceIds().size());
        assertTrue(MobileAds.getRequestConfiguration().getTestDeviceIds().contains("7537604CEEF2D638920EDC927EE34CC8"));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void twelveLoginBonusAlarmsFrom2To61Days() {
        long now = System.currentTimeMillis();
        // With an activity set, SetupTestDeviceID also schedules the login bonus alarms.
        firebase.SetupTestDeviceID();
        int[] ids = {10, 20, 30, 50, 100, 150, 200, 250, 300, 400, 500, 600};
        int[] days = {2, 3, 4, 6, 11, 16, 21, 26, 31, 41, 51, 61};
        Map<Integer, Long> dueById = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            dueById.put(intentOf(alarm).getIntExtra("notification_id", -1), alarm.triggerAtTime);
        }
        assertEquals(12, dueById.size());
        for (int k = 0; k < ids.length; k++) {
            // For example, id 10 at 2 days is due at now plus 172,800,000 ms, give or take a
            // minute for the time the call takes.
            long due = now + days[k] * 86400000L;
            assertTrue(dueById.get(ids[k]) >= due && dueById.get(ids[k]) < due + 60000);
        }
    }

    @Test
    public void textsFollowTheLanguageAndReplaceScheduledOnes() {
        Locale.setDefault(Locale.US);
        // The message text is chosen from the default locale at the time of scheduling.
        firebase.RegisterNotifyLocal();
        assertTrue(intentOf(alarms().get(0)).getStringExtra("message").startsWith("Log in for the first time"));

        Locale.setDefault(Locale.JAPAN);
        firebase.RegisterNotifyLocal();
        // Calling again keeps 12 alarms, because the new ones replace those with the same ids
        // instead of adding to them.
        assertEquals(12, alarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
            assertTrue(intentOf(alarm).getStringExtra("message").contains("ぶりのログイン"));
        }

        Locale.setDefault(Locale.forLanguageTag("hi-IN"));
        firebase.RegisterNotifyLocal();
        assertTrue(intentOf(alarms().get(0)).getStringExtra("message").contains("पहली बार लॉग इन"));
    }
}
