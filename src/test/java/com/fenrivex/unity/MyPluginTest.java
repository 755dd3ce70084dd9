/*
 * Checks MyPlugin's calls against a real activity built by Robolectric and installed as
 * MyPlugin.mainActivity. Each test calls one plugin method and then inspects framework state
 * through shadows: notifications, dialogs, views, started intents and files. The default locale
 * and time zone are global, and some tests change them, so they are saved when the test object is
 * built and restored after every test.
 */
package com.fenrivex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.MessagingUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MyPluginTest {
    private final MyPlugin plugin = MyPlugin.getInstance();
    /**
     * Captured before any test runs so that tearDown can put back the values that
     * clockLanguageAndTimeDelta overwrites.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone timeZone = TimeZone.getDefault();
    private MessagingUnityPlayerActivity activity;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so android.R.id.content
        // exists for the web view test.
        activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        // The plugin reaches the game's activity only through this static field, so it must be set
        // before any plugin call.
        MyPlugin.mainActivity = activity;
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    @Test
    public void clockLanguageAndTimeDelta() throws InterruptedException {
        double start = plugin.getElapsedTime();
        Thread.sleep(50);
        // getElapsedTime is in seconds; a 50 ms sleep must advance it by at least 0.04, which
        // leaves room for timer granularity.
        assertTrue(plugin.getElapsedTime() >= start + 0.04);

        Locale.setDefault(Locale.forLanguageTag("ja-JP"));
        // The tag uses a hyphen between language and region.
        assertEquals("ja-JP", plugin.getLanguageCode());

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // These are the two results the plugin must return for these two zones.
        assertEquals(0, plugin.getTimeDelta());
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals(-15, plugin.getTimeDelta());
    }

    @Test
    public void foregroundNotificationShowsAndClearAllRemovesIt() {
        plugin.NotifyDataLocalForeground("News", "A new table is open");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Taking item 0 relies on this being the only notification posted in the test.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new table is open", notification.extras.getString(Notification.EXTRA_TEXT));

        // Expects 0 as the return value and afterwards no notifications left.
        assertEquals(0, plugin.clearAllNotification());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void alertViewShowsItsButtonsAndReportsTheTappedOne() {
        final List<Integer> tapped = new ArrayList<>();
        MyPlugin.AlertViewCallback callback = new MyPlugin.AlertViewCallback() {
            @Override
            public void onButtonTapped(int buttonIndex) {
                tapped.add(buttonIndex);
            }
        };
        // The array holds the title, the message and then the button labels; with three labels,
        // the second goes on the negative button.
        plugin.showAlertView(new String[]{"Title", "Message", "OK", "No", "Yes"}, callback);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click handler is posted to the main looper, so the looper must idle before the
        // callback has run.
        shadowOf(Looper.getMainLooper()).idle();
        // The callback receives DialogInterface's button constant, not an index into the array.
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), tapped);
        assertFalse(dialog.isShowing());

        // With one label, it goes on the neutral button and the positive button stays hidden.
        plugin.showAlertView(new String[]{"Only", "Neutral", "OK"}, callback);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        plugin.showAlertView(new String[]{"Title", "Message"}, callback);
        // With no button labels, no new dialog is shown, so the latest dialog is still the
        // previous one.
        assertEquals(dialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void webViewOpensNavigatesAndCloses() {
        // The arguments are a height for a bar above the page and one for a bar below it; a height
        // of 0 below adds no bottom bar.
        plugin.showWebView("https://game.example/news", 120, 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The plugin appends its layout as the last child of the content view.
        LinearLayout layout = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(2, layout.getChildCount());
        assertEquals(120, ((TextView) layout.getChildAt(0)).getMinHeight());
        WebView webView = (WebView) layout.getChildAt(1);
        assertEquals("https://game.example/news", shadowOf(webView).getLastLoadedUrl());

        // History entries are pushed so that going back and forward is possible.
        shadowOf(webView).pushEntryToHistory("https://game.example/news");
        shadowOf(webView).pushEntryToHistory("https://game.example/news/2");
        // The codes map as 1 going back, 0 going forward and 2 reloading.
        plugin.ReloadWebView(1);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        plugin.ReloadWebView(0);
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        plugin.ReloadWebView(2);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        final List<Integer> codes = new ArrayList<>();
        MyPlugin.ShareImageCallback callback = new MyPlugin.ShareImageCallback() {
            @Override
            public void onShareComplete(int completeCode) {
                codes.add(completeCode);
            }
        };
        // The first close hides the layout and reports 1; a close while already hidden reports 0.
        plugin.closeWebView(callback);
        assertEquals(View.GONE, layout.getVisibility());
        plugin.closeWebView(callback);
        assertEquals(List.of(1, 0), codes);

        plugin.showWebView("https://game.example/help", 0, 80);
        // After a close, a new call appends a fresh layout, which here gains a bottom bar of 80 at
        // index 2.
        layout = (LinearLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(3, layout.getChildCount());
        assertEquals(80, ((TextView) layout.getChildAt(2)).getMinHeight());

        int shown = content.getChildCount();
        // While one is showing, another call reuses the same layout, adds no view and only loads
        // the new address.
        plugin.showWebView("https://game.example/rules", 0, 80);
        assertEquals(shown, content.getChildCount());
        assertEquals(3, layout.getChildCount());
        assertEquals("https://game.example/rules", shadowOf((WebView) layout.getChildAt(1)).getLastLoadedUrl());
    }

    @Test
    public void contactEmailStartsOnlyWhenAnAppTakesIt() {
        plugin.SendEmailContactUs("support@game.example", "Help", "me");
        // No app resolves the mail intent yet, so the plugin starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.mail";
        mailApp.activityInfo.name = "com.mail.Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), mailApp);
        plugin.SendEmailContactUs("support@game.example", "Help", "me");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("support@game.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Help", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareGameOffersTheLinkThroughAChooser() {
        plugin.shareGame("https://game.example/get");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("https://game.example/get", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAllImageKeepsTheFolders() throws Exception {
        // The same folder that OnResultCallback.save writes to.
        File avatars = MyPlugin.avatarFolder();
        File old = new File(avatars, "old");
        assertTrue(old.mkdirs());
        assertTrue(new File(avatars, "a.png").createNewFile());
        assertTrue(new File(old, "b.png").createNewFile());

        plugin.DeleteAllImage();
        // DeleteAllImage removes files at every depth but keeps directories, so only the empty
        // "old" folder remains.
        assertTrue(old.isDirectory());
        assertEquals(0, old.list().length);
        assertEquals(1, avatars.list().length);
    }
}
