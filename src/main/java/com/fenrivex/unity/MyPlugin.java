/*
 * Connects a host game to Android services through a singleton, and its methods need the static
 * mainActivity to be set first. Most UI work is posted with runOnUiThread, so those methods return
 * before the dialog, web view or share screen exists, and they answer only through the callback
 * interfaces. One web view layout is kept in fields that showWebView builds, ReloadWebView drives
 * and closeWebView tears down. Image sharing and avatar picking pass their callbacks to
 * OnResultCallback through its static fields before starting that activity, so only the most
 * recent callback is held.
 */
package com.fenrivex.unity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.calsario.dcard.dragontiger.BuildConfig;
import com.unity3d.player.LocalNotificationReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MyPlugin {
    // pick type
    public static final String EXTRA_MESSAGE = "pick_image_type";
    /**
     * Values put under the EXTRA_MESSAGE key when OnResultCallback is started: showGallery sends
     * 31 and dispatchTakePictureIntent sends 32.
     */
    public static final int IMAGE_PICKER_ACTIVITY = 31;
    public static final int IMAGE_PICKER_CAMERA_ACTIVITY = 32;
    public static final int DAILY_REWARD_3_DAY = 3000;
    public static final int DAILY_REWARD_5_DAY = 5000;
    public static final int DAILY_REWARD_10_DAY = 10000;
    public static final int DAILY_REWARD_20_DAY = 20000;
    public static final int DAILY_REWARD_30_DAY = 30000;

    protected static final String LOGTAG = "DragonTiger";

    public interface PickUpImageCallback {
        void onImagePathReturn(ReadData path);
    }

    /**
     * Implementations reach OnResultCallback through its static pickPathImage field, which is set
     * by showGallery or dispatchTakePictureIntent.
     */
    public interface UpdateAvatarCallback {
        void onUpdateAvatarCallback(String path);
    }

    /**
     * Created eagerly when the class loads, so the constructor's startTime marks the first use of
     * MyPlugin, not a later getInstance call.
     */
    private static final MyPlugin ourInstance = new MyPlugin();

    public static MyPlugin getInstance() {
        return ourInstance;
    }

    /**
     * Set by the host before any instance method runs; every dialog, intent, view and file path
     * here is built from this activity.
     */
    public static Activity mainActivity;

    private long startTime;

    /**
     * Static and overwritten by each UpdateAvatar call with the url it is given.
     */
    public static String URL_UPLOAD_AVT = "https://api.example/upload-file/avatar?id=%d%@";

    private MyPlugin() {
        startTime = System.currentTimeMillis();
    }


    /**
     * Counts from the singleton's construction: 2500 ms after startTime it returns 2.5 seconds.
     */
    public double getElapsedTime() {
        long endTime = System.currentTimeMillis();
        return (endTime - startTime) / 1000.0f;
    }

    /**
     * Each fallback runs only when the step before it returned an empty string, so a full tag such
     * as "en-US" is preferred over the bare language code.
     */
    public String getLanguageCode() {
        String language = Locale.getDefault().toLanguageTag();
        if (language.length() == 0) {
            language = Locale.getDefault().getLanguage();
        }
        if (language.length() == 0) {
            language = Locale.getDefault().getISO3Language();
        }
        return language;
    }

    /**
     * Parses a fixed timestamp in the device zone, formats that same instant in the Asia/Tokyo
     * zone and returns its hour minus minOfDay. On a device set to UTC, 15:10 becomes 00:10 the
     * next day in Tokyo, so it returns 0 - 15 = -15; on a device already on Tokyo time it returns
     * 15 - 15 = 0. A parse failure is printed and gives 0.
     */
    public int getTimeDelta() {
        int minOfDay = 15;
        String startDate = "2011-03-01 15:10:37";
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getDefault());
            Date date = sdf.parse(startDate);

            TimeZone tz_Asia_Tokyo = TimeZone.getTimeZone("Asia/Tokyo");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf2.setTimeZone(tz_Asia_Tokyo);

            String[] hourStr = sdf2.format(date).split(" ");
            // The formatted text is "yyyy-MM-dd HH:mm:ss", so after splitting on the space, the
            // first two characters of the second part are the two-digit hour.
            int hour = Integer.parseInt(hourStr[1].substring(0, 2));
            return hour - minOfDay;
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return 0;
    }


    /**
     * Cancels every notification this app has posted; the result is always 0.
     */
    public int clearAllNotification() {
        NotificationManager notificationManager = (NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        return 0;
    }

    public void NotifyDataLocalForeground(String title, String message) {
        new LocalNotificationReceiver().ShowNotifyLocal(mainActivity, 0, title, message);
    }

    public interface AlertViewCallback {
        public void onButtonTapped(int buttonIndex);
    }

    /**
     * The array holds title, message, then one to three button labels; index 2 becomes the neutral
     * button, 3 the negative and 4 the positive, and any later entries are ignored.
     */
    public void showAlertView(final String[] titleTextArray, final AlertViewCallback callback) {

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With fewer than three strings nothing is shown and the callback is never called.
                if (titleTextArray.length < 3) {
                    Log.i("CWGTech", "Error - expected at least 3 strings, got " + titleTextArray.length);
                    return;
                }
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Log.i("CWGTech", "Tapped: " + which);
                        // which is the DialogInterface button constant and not the array index: a
                        // tap on the neutral label reports BUTTON_NEUTRAL (-3), the negative -2
                        // and the positive -1.
                        callback.onButtonTapped(which);
                    }
                };

                //	 Creates an alert dialog box
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                        .setTitle(titleTextArray[0])
                        .setMessage(titleTextArray[1])
                        .setCancelable(false);

                AlertDialog alert = builder.create();

                alert.setButton(DialogInterface.BUTTON_NEUTRAL, titleTextArray[2], onClickListener);
                if (titleTextArray.length > 3) {
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, titleTextArray[3], onClickListener);
                }
                if (titleTextArray.length > 4) {
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, titleTextArray[4], onClickListener);
                }


                // This will open the AlertDialog dialog box
                alert.show();
            }
        });

    }

    /**
     * Shared by showWebView, ReloadWebView and closeWebView, and touched only inside runOnUiThread
     * blocks, so all access happens on the UI thread.
     */
    private LinearLayout webLayout;
    private TextView webTextView;
    private TextView webTextView_BOTTOM;
    private WebView webView;

    /**
     * Views are created once and reused, so a second call while the page is open loads the new URL
     * into the same WebView. The layout stacks a top spacer of pixelSpace pixels, the page, and a
     * bottom spacer of pixelBottom pixels.
     */
    public void showWebView(final String webURL, final int pixelSpace, final int pixelBottom) {


        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("CWGTech", "Want to open webview for " + webURL);
                if (webTextView == null)
                    webTextView = new TextView(mainActivity);
                webTextView.setText("");

                if (webLayout == null)
                    webLayout = new LinearLayout(mainActivity);

                // The bottom spacer is created only when pixelBottom is positive, and it is added
                // and sized only under that same test, so it is never used while null.
                if (webTextView_BOTTOM == null && pixelBottom > 0)
                    webTextView_BOTTOM = new TextView(mainActivity);

                webLayout.setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // A layout already on screen stays there and is refilled below.
                if (webLayout.getParent() == null)
                    mainActivity.addContentView(webLayout, linearLayoutParams);

                if (webView == null)
                    webView = new WebView(mainActivity);

                // Setting a plain WebViewClient keeps links that the page follows inside this
                // WebView rather than handing them to another app.
                webView.setWebViewClient(new WebViewClient());

                // A weight of 1 lets the WebView take all height the spacers leave in the vertical
                // layout.
                linearLayoutParams.weight = 1.0f;
                webView.setLayoutParams(linearLayoutParams);

                webView.loadUrl(webURL);

                // Clearing first keeps repeated calls from adding the same children twice and
                // drops the bottom spacer when this call has no bottom margin.
                webLayout.removeAllViews();
                webLayout.addView(webTextView);
                webLayout.addView(webView);
                if (pixelBottom > 0) {
                    webLayout.addView(webTextView_BOTTOM);
                }

                // Spacer heights change only for positive values, so a call with 0 keeps whatever
                // height the top spacer had before.
                if (pixelSpace > 0) {
                    webTextView.setHeight(pixelSpace);
                }
                if (pixelBottom > 0) {
                    webTextView_BOTTOM.setHeight(pixelBottom);
                }

            }
        });
    }

    /**
     * Status 0 goes forward, 1 goes back and 2 reloads; any other value, or no open layout, does
     * nothing.
     */
    public void ReloadWebView(final int status) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webLayout != null) {
                    switch (status) {
                        case 0: {
                            // Forward and back run only when history allows them, so a call at
                            // either end of the history does nothing.
                            if (webView.canGoForward()) {
                                webView.goForward();
                            }
                        }
                        break;
                        case 1: {
                            if (webView.canGoBack()) {
                                webView.goBack();
                            }
                        }
                        break;
                        case 2: {
                            webView.reload();
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Sends the text through the system chooser with no title; nothing reports back whether
     * anything was shared.
     */
    public void shareGame(final String urlGame) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, urlGame);
                mainActivity.startActivity(Intent.createChooser(share, null));
            }
        });
    }

    /**
     * Reports 1 when a layout was open and 0 when there was none; no other code is passed to the
     * callback.
     */
    public void closeWebView(final ShareImageCallback callback) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webLayout != null) {
                    webLayout.removeAllViews();
                    // The emptied layout is hidden but stays in the content view, and with
                    // webLayout set to null the next showWebView builds and attaches a new one.
                    // webTextView_BOTTOM is not cleared and is reused.
                    webLayout.setVisibility(View.GONE);
                    webLayout = null;
                    webView = null;
                    webTextView = null;
                    callback.onShareComplete(1);
                } else {
                    callback.onShareComplete(0);
                }
            }
        });
    }

    public interface ShareImageCallback {
        public void onShareComplete(int completeCode);
        //@param completeCode: 1 - success, 0 fail
    }

    /**
     * Three stages run in order: write the bytes to a file, get a content Uri for it, then start
     * the share activity. A failure at any stage reports 0 and stops the rest.
     */
    public void shareImage(final byte[] imagePNG, final String caption, final ShareImageCallback callback) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same file name in the app's internal files directory is used each time, so a
                // new share replaces the previous image.
                File imageFile = new File(mainActivity.getFilesDir(), "screengrab.png");
                Uri imageUri;
                try {
                    Log.i("CWGTech", "writing image to " + imageFile.getAbsolutePath());

                    // Write the byte array into a file stream, which closes even when the write fails
                    try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                        fos.write(imagePNG);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("CWGTech", "Error writing file: " + e);
                    // Every failure here reports 0 to the callback.
                    callback.onShareComplete(0);
                    return;
                }

                try {
                    // FileProvider turns the private file into a content Uri that another activity
                    // can read; it throws if the file lies outside the paths set up for that
                    // authority.
                    imageUri = FileProvider.getUriForFile(mainActivity, "com.cwgtech.unity.fileprovider", imageFile);
                    if (imageUri == null) {
                        callback.onShareComplete(0);
                        return;
                    }
                    Log.i("CWGTech", "Got Uri: " + imageUri);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("CWGTech", "Error getting Uri: " + e);
                    callback.onShareComplete(0);
                    return;
                }

                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setDataAndType(imageUri, mainActivity.getContentResolver().getType(imageUri));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    if (caption != null) {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, caption);
                    }
                    // setClass makes the intent explicit, so it opens OnResultCallback and no
                    // share chooser appears from this call.
                    shareIntent.setClass(mainActivity, OnResultCallback.class);
                    // The callback is stored before startActivity so it is already set when
                    // OnResultCallback runs; this method never reports success itself.
                    OnResultCallback.shareImageCallback = callback;
                    mainActivity.startActivity(shareIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("CWGTech", "error sharing intent: " + e);
                    callback.onShareComplete(0);
                }
            }
        });
    }

    public int CallBackMyThread() {
        return 0;
    }

    /**
     * Clearing pickPathImage first means a pick left over from an earlier call can no longer reach
     * its old callback before a new choice is made.
     */
    public void UpdateAvatar(final UpdateAvatarCallback callback, final int intIDUser, String url) {
        URL_UPLOAD_AVT = url;
        if (OnResultCallback.pickPathImage != null)
            OnResultCallback.pickPathImage = null;

        // Below Android M the permission is taken as granted; the value here is only logged and
        // does not decide anything.
        int permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? mainActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) : PermissionChecker.PERMISSION_GRANTED;
        Log.d("CWGTech", URL_UPLOAD_AVT + "-----------UpdateAvatar----------:" + permission + "/-1 callback " + OnResultCallback.pickPathImage);
        // The request is not awaited, so the choice dialog below can be shown and answered before
        // the user has granted these permissions.
        ActivityCompat.requestPermissions(mainActivity,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final CharSequence[] items = {"Take a photo", "Select a album", "Cancel"};
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();
                        // Item 0 opens the camera path and item 1 the gallery; "Cancel" at index 2
                        // falls to default and the callback is never called.
                        switch (item) {
                            case 0:
                                dispatchTakePictureIntent(callback, intIDUser);
                                break;
                            case 1:
                                showGallery(callback, intIDUser);
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder.show();

            }
        });
    }

    /**
     * Same steps as showGallery apart from the pick type, which selects the camera in
     * OnResultCallback.
     */
    private void dispatchTakePictureIntent(final UpdateAvatarCallback callback, int intIDUser) {
        Log.d("CWGTech", "-----------dispatchTakePictureIntent----------");
        OnResultCallback.pickPathImage = callback;
        // onCreated is reset before each start so that state from an earlier OnResultCallback
        // session does not carry over into this pick.
        OnResultCallback.onCreated = false;
        Intent backIntent = new Intent(mainActivity.getApplicationContext(), OnResultCallback.class);
        backIntent.putExtra(EXTRA_MESSAGE, IMAGE_PICKER_CAMERA_ACTIVITY);
        backIntent.putExtra("idUser", intIDUser);
        mainActivity.startActivity(backIntent);
    }

    /**
     * Sets the static callback before startActivity, so the started OnResultCallback finds this
     * caller's callback and the user id under "idUser".
     */
    public void showGallery(final UpdateAvatarCallback callback, int intIDUser) {
        Log.d("CWGTech", "-----------showGallery----------" + callback);
        OnResultCallback.pickPathImage = callback;
        OnResultCallback.onCreated = false;
        Intent backIntent = new Intent(mainActivity.getApplicationContext(), OnResultCallback.class);
        backIntent.putExtra(EXTRA_MESSAGE, IMAGE_PICKER_ACTIVITY);
        backIntent.putExtra("idUser", intIDUser);
        mainActivity.startActivity(backIntent);
    }


    /**
     * Runs on the calling thread and starts the mail intent only when some activity can take it;
     * otherwise nothing happens and no error is raised.
     */
    public void SendEmailContactUs(String emailGame, String msg, String contact) {
        Intent Email = new Intent(Intent.ACTION_SEND);
        Email.setType("*/*");
        Email.putExtra(Intent.EXTRA_EMAIL, new String[]{emailGame});
        Email.putExtra(Intent.EXTRA_SUBJECT, msg);
        Email.putExtra(Intent.EXTRA_TEXT, contact);
        if (Email.resolveActivity(mainActivity.getPackageManager()) != null) {
            mainActivity.startActivity(Email);
        }
    }

    // The avatar image folder under this app's directory on external storage, where
    // OnResultCallback saves the picked avatars.
    static File avatarFolder() {
        // The path is built from the external storage root and the application id, so it stays the
        // same across installs of the same app.
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android/data/" + BuildConfig.APPLICATION_ID + "/files/data/Images/avatar");
    }

    /**
     * Any exception while deleting is logged and swallowed, so the caller gets no sign of failure.
     */
    public void DeleteAllImage() {
        try {
            File imgDelete = avatarFolder();
            if (imgDelete.exists()) {
                deleteRecursive(imgDelete);
            }

        } catch (Exception exc) {
            Log.e("CWGTech", exc.getMessage());
        }

    }

    // Deletes the files inside a directory tree; the directories themselves are kept
    public void deleteRecursive(File fileOrDirectory) {
        // A plain file passed in is deleted directly, and every delete result is ignored, so files
        // that cannot be removed are skipped without notice.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (child.isDirectory())
                    deleteRecursive(child);
                else
                    child.delete();
            }
        } else {
            fileOrDirectory.delete();
        }
    }
}
