/*
 * Drives the avatar and share flows from end to end. UpdateAvatar shows a list dialog, and tapping
 * an item starts OnResultCallback; the test rebuilds that activity from the started intent, feeds
 * it a picker result and waits for the path that the worker thread hands back. A local
 * AvatarUploadServer on a free port receives the upload, so the saved file can be compared with
 * what the server stored.
 */
package com.fenrivex.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenrivex.server.AvatarUploadServer;
import com.google.firebase.MessagingUnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OnResultCallbackTest {
    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    /**
     * The avatar callback fires on a background thread, so results are queued and polled with a
     * timeout.
     */
    private final BlockingQueue<Object> results = new ArrayBlockingQueue<>(4);
    private MessagingUnityPlayerActivity activity;
    private AvatarUploadServer server;
    private String uploadUrl;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        MyPlugin.mainActivity = activity;
        // Port 0 picks a free port; uploads land in serverFolder/<id>/avatar.png.
        server = new AvatarUploadServer(0, serverFolder.getRoot());
        server.start();
        // upload turns the %d into the user id and drops the %@, giving "...?id=42" for the id
        // used below.
        uploadUrl = "http://127.0.0.1:" + server.getPort() + "/upload-file/avatar?id=%d%@";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The activity that the plugin started last for OnResultCallback, created as Android would. */
    private OnResultCallback startedCallbackActivity() {
        Intent started;
        // Skips intents started for other activities until it reaches one aimed at
        // OnResultCallback.
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (!OnResultCallback.class.getName().equals(started.getComponent().getClassName()));
        // Building the activity with the started intent lets getIntent see its extras and action,
        // as on a device.
        return Robolectric.buildActivity(OnResultCallback.class, started).setup().get();
    }

    /** Runs UpdateAvatar, taps the list item, and gives the picker's result; returns the callback's path. */
    private String updateAvatar(int item, int resultCode, Intent data, int pickType, String url) throws Exception {
        MyPlugin.getInstance().UpdateAvatar(new MyPlugin.UpdateAvatarCallback() {
            @Override
            public void onUpdateAvatarCallback(String path) {
                results.add(path);
            }
        }, 42, url);
        // Item 0 is the camera and item 1 is the gallery, as the pickType arguments in the tests
        // show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        OnResultCallback callback = startedCallbackActivity();
        Intent picker = shadowOf(callback).getNextStartedActivityForResult().intent;
        assertEquals(pickType == MyPlugin.IMAGE_PICKER_ACTIVITY ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, picker.getAction());
        if (data != null && data.getData() != null) {
            // The content resolver returns a blue PNG for the picked Uri, so readPicture has
            // something to decode.
            shadowOf(callback.getContentResolver()).registerInputStream(data.getData(), new ByteArrayInputStream(png(Color.BLUE)));
        }
        // Delivers the result under the picker's request code, which reaches onActivityResult as a
        // real return would.
        shadowOf(callback).receiveResult(picker, resultCode, data);
        // finish is called right away, before the upload completes.
        assertTrue(callback.isFinishing());
        // Gives null if no callback arrives within 10 seconds.
        return (String) results.poll(10, TimeUnit.SECONDS);
    }

    private static Bitmap bitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static byte[] png(int color) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void assertUploaded(String path) throws Exception {
        File saved = new File(path);
        assertTrue(saved.isFile());
        // The local file and the server's copy must hold the same bytes.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(new File(serverFolder.getRoot(), "42/avatar.png").toPath()));
    }

    @Test
    public void galleryPictureIsSavedUploadedAndDeletable() throws Exception {
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        String path = updateAvatar(1, Activity.RESULT_OK, picked, MyPlugin.IMAGE_PICKER_ACTIVITY, uploadUrl);
        assertUploaded(path);

        MyPlugin.getInstance().DeleteAllImage();
        // The avatar was saved inside the folder that DeleteAllImage empties.
        assertFalse(new File(path).exists());
    }

    @Test
    public void cameraPictureIsSavedAndUploaded() throws Exception {
        Intent taken = new Intent().putExtra("data", bitmap(Color.RED));
        assertUploaded(updateAvatar(0, Activity.RESULT_OK, taken, MyPlugin.IMAGE_PICKER_CAMERA_ACTIVITY, uploadUrl));
    }

    @Test
    public void cancelledPickOrUnreachableServerGivesEmptyPath() throws Exception {
        // A cancelled pick reports "" and uploads nothing.
        assertEquals("", updateAvatar(1, Activity.RESULT_CANCELED, null, MyPlugin.IMAGE_PICKER_ACTIVITY, uploadUrl));

        server.stop();
        Intent taken = new Intent().putExtra("data", bitmap(Color.RED));
        // With the server stopped, the connection fails and the path is "", although the local
        // file is still written.
        assertEquals("", updateAvatar(0, Activity.RESULT_OK, taken, MyPlugin.IMAGE_PICKER_CAMERA_ACTIVITY, uploadUrl));
        // Nothing reached the server in either case.
        assertEquals(0, serverFolder.getRoot().list().length);
    }

    @Test
    public void sharedImageGoesThroughTheChooser() throws Exception {
        MyPlugin.ShareImageCallback callback = new MyPlugin.ShareImageCallback() {
            @Override
            public void onShareComplete(int completeCode) {
                results.add(completeCode);
            }
        };
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // shareImage starts OnResultCallback with an ACTION_SEND intent; the loop runs once
            // with OK and once with cancel.
            MyPlugin.getInstance().shareImage(png(Color.GREEN), "My win", callback);
            OnResultCallback shareActivity = startedCallbackActivity();
            Intent chooser = shadowOf(shareActivity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            // The component is cleared so that the chooser lists other apps instead of
            // OnResultCallback.
            assertNull(share.getComponent());
            assertEquals("My win", share.getStringExtra(Intent.EXTRA_TEXT));
            Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream Uri must open through the content resolver and yield exactly the PNG that
            // was shared.
            assertArrayEquals(png(Color.GREEN), activity.getContentResolver().openInputStream(image).readAllBytes());
            shadowOf(shareActivity).receiveResult(chooser, resultCode, null);
        }
        // The share callback runs synchronously on the result, so poll needs no wait; results come
        // back in loop order, 1 then 0.
        assertEquals(1, results.poll());
        assertEquals(0, results.poll());
    }
}
