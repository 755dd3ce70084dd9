/*
 * Calls LocalNotificationReceiver.onReceive directly with a notification_id and a message, then
 * inspects the posted notification and any alarm it schedules through Robolectric's shadows.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.MessagingUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    /**
     * Builds the same extras that the scheduled alarms carry and calls the receiver directly.
     */
    private Notification receive(int id, String message) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class)
                .putExtra("notification_id", id).putExtra("message", message);
        new LocalNotificationReceiver().onReceive(context, intent);
        // The receiver posts under notification id 0, whatever reward id it was given.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void showsTheLoginBonusAndOpensTheGame() {
        Notification notification = receive(FirebaseTopicAndCampagin.DAILY_REWARD_3_DAY, "Come back");
        assertEquals("Login Bonus!!!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MessagingUnityPlayerActivity.
        assertEquals(MessagingUnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Rewards other than the 60-day one schedule nothing further.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void theLastRewardChainsTheNextDay() {
        long now = System.currentTimeMillis();
        receive(FirebaseTopicAndCampagin.DAILY_REWARD_60_DAY, "Daily");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        assertEquals(1, alarms().size());
        Intent next = shadowOf(alarm.operation).getSavedIntent();
        // The 60-day reward schedules one follow-up alarm with id 601 and the same message.
        assertEquals(601, next.getIntExtra("notification_id", 0));
        assertEquals("Daily", next.getStringExtra("message"));
        // It is due one day later, within a one-minute window for the time the call takes.
        assertTrue(alarm.triggerAtTime >= now + 86400000L && alarm.triggerAtTime < now + 86460000L);
    }
}
