/*
 * Receives the broadcasts from the alarms FirebaseTopicAndCampagin schedules. For each one it
 * posts a "Login Bonus!!!" notification with the message extra. Once the id reaches the last
 * reward id it sets another alarm one day later under the next id. Each repeat starts the
 * following one, so ids run 601, 602 and on, one per day.
 */
package com.unity3d.player;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.MessagingUnityPlayerActivity;

import java.util.Calendar;

public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalNotificationReceiver";
    /**
     * These copies mirror the scheduler's ids, but RepeatLocalNotify reads the threshold from
     * FirebaseTopicAndCampagin rather than from here.
     */
    public static final int DAILY_REWARD_1_DAY = 10;
    public static final int DAILY_REWARD_2_DAY = 20;
    public static final int DAILY_REWARD_3_DAY = 30;
    public static final int DAILY_REWARD_5_DAY = 50;
    public static final int DAILY_REWARD_10_DAY = 100;
    public static final int DAILY_REWARD_15_DAY = 150;
    public static final int DAILY_REWARD_20_DAY = 200;
    public static final int DAILY_REWARD_25_DAY = 250;
    public static final int DAILY_REWARD_30_DAY = 300;
    public static final int DAILY_REWARD_40_DAY = 400;
    public static final int DAILY_REWARD_50_DAY = 500;
    public static final int DAILY_REWARD_60_DAY = 600;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, which is below the threshold, so such a broadcast never
        // repeats.
        int id = intent.getIntExtra("notification_id", 0);
        String message = intent.getStringExtra("message");
        ShowNotifyLocal(context, id, "Login Bonus!!!", message);
        // The notification is posted before the next alarm is set.
        RepeatLocalNotify(context, intent, id);
    }

    // After the last scheduled reward, reschedule the notification every day with a new id.
    public void RepeatLocalNotify(Context context, Intent intent, int id) {
        // Ids 10 through 500 fire once. 600 and anything above it reschedule, so id 600 leads to
        // an alarm 86400 seconds later with id 601.
        if (id >= FirebaseTopicAndCampagin.DAILY_REWARD_60_DAY) {
            int deltaTime = 86400;
            // The received intent is modified and reused, so its message extra carries into every
            // repeat.
            intent.putExtra("notification_id", id + 1);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.SECOND, deltaTime);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Request code id + 1 differs each day, so the new alarm never matches the one
                // that just fired.
                pendingIntent = PendingIntent.getBroadcast(context, id + 1, intent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, id + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }
    }


    /**
     * Each call builds and posts a notification whose tap opens MessagingUnityPlayerActivity. The
     * builder starts on channel "notify_" + id, but on API 26 and later the fixed channel set
     * below replaces it.
     */
    public void ShowNotifyLocal(Context context, int id, String title, String message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notify_" + id);
        Intent newIntent = new Intent(context, MessagingUnityPlayerActivity.class);
        PendingIntent activity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            activity = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // All three big-text fields are set to empty strings.
        bigTextStyle.bigText("");
        bigTextStyle.setBigContentTitle("");
        bigTextStyle.setSummaryText("");
        builder.setContentIntent(activity);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setStyle(bigTextStyle);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists is allowed, so this runs safely on every
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "Your_channel_id",
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);

            builder.setChannelId("Your_channel_id");
        }
        // Every notification is posted under id 0, so a new one replaces the previous one in the
        // notification shade.
        notificationManager.notify(0, builder.build());
    }
}
