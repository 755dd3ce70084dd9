/*
 * Schedules localized login-reminder notifications through AlarmManager, registers Mobile Ads test
 * devices, logs Firebase Analytics events and changes Firebase Messaging topic subscriptions, all
 * through one singleton. Every path that needs a Context reads the shared static mainActivity, so
 * host code must set it before calling showLocalNotification, AddEventFirebase or
 * RegisterFirebase_Topic. SetupTestDeviceID is the scheduling entry point: it calls
 * RegisterNotifyLocal only when mainActivity is set. RegisterFirebase_Topic calls
 * SetupTestDeviceID first, so each topic change also reschedules every reminder alarm. Each alarm
 * carries a message and a reward id in a broadcast PendingIntent aimed at
 * LocalNotificationReceiver, which shows the notification when the alarm fires.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class FirebaseTopicAndCampagin {
    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance returns
     * this same object on every call.
     */
    private static final FirebaseTopicAndCampagin ourInstance = new FirebaseTopicAndCampagin();

    public static FirebaseTopicAndCampagin getInstance() {
        return ourInstance;
    }

    /**
     * Public and static so the host side can assign it directly; it is the only Context source for
     * AlarmManager, PendingIntent and FirebaseAnalytics in this class.
     */
    public static Activity mainActivity = null;

    private FirebaseTopicAndCampagin() {
    }

    /**
     * Each call rebuilds the Mobile Ads request configuration from the fixed list and then
     * schedules all twelve reminder alarms. Repeated calls replace the earlier alarms rather than
     * adding more, because the ids and intents are the same each time.
     */
    public void SetupTestDeviceID() {
        Log.d("DRAGONTIGER", "-------DR_SetupTestDeviceID " + (mainActivity == null ? "null" : "okie"));
        List<String> testDeviceIds = Arrays.asList("7537604CEEF2D638920EDC927EE34CC8", "F4EA44692C96BD82D48927799A8EB1D6", "333507C2D1E51F06645CEAA43235BA9A", "34C777B9E76C760701067CF7C6FA2E5E", "A12C048605E1355A7714D0FA5C40AA45","D31575F63203799B44D639544729ED52");
        RequestConfiguration configuration =
                new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        MobileAds.setRequestConfiguration(configuration);
        // With no activity there is no Context for AlarmManager, so scheduling is skipped and only
        // the ads configuration is applied.
        if (mainActivity != null)
            RegisterNotifyLocal();
    }

    /**
     * Each value is the day number times ten (day 2 gives 20). The value serves as the
     * notification id and as the PendingIntent request code, so every scheduled alarm is distinct.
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
    /**
     * The highest id. LocalNotificationReceiver compares against this value to begin daily
     * repeats.
     */
    public static final int DAILY_REWARD_60_DAY = 600;

    /**
     * Picks a language from the default locale, then schedules twelve alarms whose delays grow
     * from two to sixty-one days.
     */
    public void RegisterNotifyLocal() {
        Log.d("DRAGONTIGER", "-------DR_RegisterNotifyLocal " + (mainActivity == null ? "null" : "okie"));
        // Gives a BCP 47 tag such as "ja-JP" or "en-US". The two fallbacks apply only when the tag
        // is empty.
        String strLangCountry = Locale.getDefault().toLanguageTag();
        if (strLangCountry.length() == 0)
            strLangCountry = Locale.getDefault().getLanguage();
        if (strLangCountry.length() == 0)
            strLangCountry = Locale.getDefault().getISO3Language();
        String notification_01 = "Log in for the first time in 3 days and get 10,000 chips \uD83D\uDCB0 \uD83D\uDCB0 and 3 spin for free! \uD83C\uDF81 \uD83C\uDF81", notification_02 = "Log in for the first time in 5 days and get 15,000 chips \uD83D\uDCB0 \uD83D\uDCB0 and 5 spins for free! \uD83C\uDF81 \uD83C\uDF81", notification_03 = "Log in for the first time in 10 days and get 30,000 chips \uD83D\uDCB0 \uD83D\uDCB0 and 6 spins for free! \uD83C\uDF81 \uD83C\uDF81", notification_04 = "Log in for the first time in 20 days and get 50,000 chips \uD83D\uDCB0 \uD83D\uDCB0 and 8 spins for free! \uD83C\uDF81 \uD83C\uDF81", notification_05 = "Log in for the first time in 30 days and get 70,000 chips \uD83D\uDCB0 \uD83D\uDCB0 and 10 spins for free! \uD83C\uDF81 \uD83C\uDF81";
        // Substring matching means "ja-JP", and any tag containing "jp", select Japanese. Hindi
        // needs "hi-" somewhere in the tag or the exact tag "hi". Every other tag keeps the
        // English texts.
        if (strLangCountry.contains("ja") || strLangCountry.contains("jp")) {
            notification_01 = "3日ぶりのログインで「コイン10,000枚」\uD83D\uDCB0 \uD83D\uDCB0 とスピン「3回」を無料プレゼント！\uD83C\uDF81 \uD83C\uDF81";
            notification_02 = "5日ぶりのログインで「コイン15,000枚」\uD83D\uDCB0 \uD83D\uDCB0 とスピン「5回」を無料プレゼント！\uD83C\uDF81 \uD83C\uDF81";
            notification_03 = "10日ぶりのログインで「コイン30,000枚」\uD83D\uDCB0 \uD83D\uDCB0 とスピン「6回」を無料プレゼント！\uD83C\uDF81 \uD83C\uDF81";
            notification_04 = "20日ぶりのログインで「コイン50,000枚」\uD83D\uDCB0 \uD83D\uDCB0 とスピン「8回」を無料プレゼント！\uD83C\uDF81 \uD83C\uDF81";
            notification_05 = "30日ぶりのログインで「コイン70,000枚」\uD83D\uDCB0 \uD83D\uDCB0 とスピン「10回」を無料プレゼント！\uD83C\uDF81 \uD83C\uDF81";
        } else if (strLangCountry.contains("hi-") || strLangCountry.equals("hi")) {
            notification_01 = "3 दिनों में पहली बार लॉग इन करें और 10,000 सिक्के \uD83D\uDCB0 \uD83D\uDCB0 और 3 स्पिन निःशुल्क प्राप्त करें! \uD83C\uDF81 \uD83C\uDF81";
            notification_02 = "5 दिनों में पहली बार लॉग इन करें और 15,000 सिक्के \uD83D\uDCB0 \uD83D\uDCB0 और 5 स्पिन निःशुल्क प्राप्त करें! \uD83C\uDF81 \uD83C\uDF81";
            notification_03 = "10 दिनों में पहली बार लॉग इन करें और 30,000 सिक्के \uD83D\uDCB0 \uD83D\uDCB0 और 6 स्पिन निःशुल्क प्राप्त करें! \uD83C\uDF81 \uD83C\uDF81";
            notification_04 = "20 दिनों में पहली बार लॉग इन करें और 50,000 सिक्के \uD83D\uDCB0 \uD83D\uDCB0 और 8 स्पिन निःशुल्क प्राप्त करें! \uD83C\uDF81 \uD83C\uDF81";
            notification_05 = "30 दिनों में पहली बार लॉग इन करें और 70,000 सिक्के \uD83D\uDCB0 \uD83D\uDCB0 और 10 स्पिन निःशुल्क प्राप्त करें! \uD83C\uDF81 \uD83C\uDF81";
        }

        // Delays are in seconds: 60*60*24*2 = 172800, two days from now. Ids increase with the
        // delay. Several days reuse notification_01, and only days 5, 10, 20 and 30 get their own
        // texts.
        showLocalNotification(notification_01, 60 * 60 * 24 * 2, DAILY_REWARD_1_DAY);                         //day 2
        showLocalNotification(notification_01, 60 * 60 * 24 * 3, DAILY_REWARD_2_DAY);                         //day 3
        showLocalNotification(notification_01, 60 * 60 * 24 * 4, DAILY_REWARD_3_DAY);                         //day 4
        showLocalNotification(notification_02, 60 * 60 * 24 * 6, DAILY_REWARD_5_DAY);                   //day 5+1
        showLocalNotification(notification_03, 60 * 60 * 24 * 11, DAILY_REWARD_10_DAY);              //day 10+1
        showLocalNotification(notification_01, 60 * 60 * 24 * 16, DAILY_REWARD_15_DAY);                  //day 15+1
        showLocalNotification(notification_04, 60 * 60 * 24 * 21, DAILY_REWARD_20_DAY);              //day 20+1
        showLocalNotification(notification_01, 60 * 60 * 24 * 26, DAILY_REWARD_25_DAY);                  //day 25+1
        showLocalNotification(notification_05, 60 * 60 * 24 * 31, DAILY_REWARD_30_DAY);                  //day 30+1
        showLocalNotification(notification_01, 60 * 60 * 24 * 41, DAILY_REWARD_40_DAY);                  //day 40+1
        showLocalNotification(notification_01, 60 * 60 * 24 * 51, DAILY_REWARD_50_DAY);                  //day 50+1
        showLocalNotification(notification_01, 60 * 60 * 24 * 61, DAILY_REWARD_60_DAY);                  //day 60+1
    }

    /**
     * The delay is turned into an absolute wall-clock time, the current time plus timeSecondDelay
     * seconds; 172800 gives the same time two days later. RTC_WAKEUP lets the alarm wake the
     * device. An alarm already set for an equal PendingIntent is replaced.
     */
    public void showLocalNotification(String message, int timeSecondDelay, int notify_ID) {
        PendingIntent pendingIntent = getPendingIntent(message, notify_ID);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, timeSecondDelay);
        AlarmManager manager = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * id is both the request code and the "notification_id" extra, so distinct ids yield separate
     * PendingIntents, while the same id matches the existing one because extras are ignored in
     * matching. With a null message the extra is omitted, and the receiver reads null.
     */
    private PendingIntent getPendingIntent(String message, int id) {
        Intent intent = new Intent(mainActivity.getApplicationContext(), LocalNotificationReceiver.class);
        intent.putExtra("notification_id", id);
        if (message != null)
            intent.putExtra("message", message);

        PendingIntent pendingIntent;
        // From Android 12, a PendingIntent must declare its mutability; FLAG_UPDATE_CURRENT puts
        // the new message into an alarm already scheduled under the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(mainActivity.getApplicationContext(), id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getBroadcast(mainActivity.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    //------- AddEventFirebase --------------------------------------------------------
    public void AddEventFirebase(String eventName) {
        // Looked up on each call from mainActivity. Every event gets the same ITEM_ID parameter,
        // "1".
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mainActivity);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
        mFirebaseAnalytics.logEvent(eventName, bundle);
        Log.d("DRAGONTIGER", "  -------DR-----  AddEventFirebase----: " + eventName);
    }

    //------- Topic subscription --------------------------------------------------------
    public void RegisterFirebase_Topic(String action, String topic) {
        // Runs the ads setup and reminder rescheduling before touching the topic.
        SetupTestDeviceID();
        Log.d("DRAGONTIGER", " -------DR----- FirebaseTopicAndCampagin RegisterFirebase_Topic  " + action + " topic: " + topic);
        // Any action containing "0" subscribes, for example "0", "10" or "01". Every other string,
        // including "1", unsubscribes.
        if (action.contains("0")) {
            // The request is asynchronous: this method returns at once, and the listener later
            // only logs the outcome for the captured topic.
            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            String msg = "Subscribed";
                            if (!task.isSuccessful()) {
                                msg = "Subscribe failed";
                            }
                            Log.d("ContentValues", topic + " " + msg);
                        }
                    });
        } else {
            // The result is reported only through the log. Nothing is returned or retried.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            String msg = "Subscribed";
                            if (!task.isSuccessful()) {
                                msg = "Subscribe failed";
                            }
                            Log.d("ContentValues", msg);
                        }
                    });
        }
    }
}
