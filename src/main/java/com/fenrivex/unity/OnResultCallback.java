/*
 * Runs without a screen and is started by MyPlugin in one of two ways. When started with an
 * ACTION_SEND intent, it forwards that intent through a chooser and reports 1 or 0 to
 * shareImageCallback. Otherwise it starts the camera or the gallery, converts the returned picture
 * to PNG bytes, saves them in the avatar folder and uploads them on a worker thread. It then
 * passes the saved path, or "", to pickPathImage. The callbacks and onCreated are static, so
 * MyPlugin must set them before each start; the picker's request code is the pick type, which lets
 * onActivityResult choose how to read the result.
 */
package com.fenrivex.unity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Screenless activity that MyPlugin starts: it picks, saves and uploads the avatar for
 * UpdateAvatar, and shows the share chooser for shareImage.
 */
public class OnResultCallback extends Activity {
    /**
     * Request code for the chooser; picker results instead come back with the pick type as their
     * request code.
     */
    private static final int SHARE_ACTIVITY = 33;

    /**
     * Called from onActivityResult or its worker thread without a null check, so a result arriving
     * while this is unset throws.
     */
    public static MyPlugin.UpdateAvatarCallback pickPathImage;
    public static MyPlugin.ShareImageCallback shareImageCallback;
    /**
     * Set false by MyPlugin before each avatar start and true once the picker is started, so a
     * recreated activity doesn't start a second one.
     */
    public static boolean onCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // shareImage's own intent, without this activity as its target.
            Intent share = new Intent(intent).setComponent(null).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser's result returns under SHARE_ACTIVITY; returning here leaves onCreated
            // alone, so a share never blocks the next avatar pick.
            startActivityForResult(Intent.createChooser(share, null), SHARE_ACTIVITY);
            return;
        }
        if (!onCreated) {
            onCreated = true;
            // Without the extra, the gallery is used.
            int pickType = intent.getIntExtra(MyPlugin.EXTRA_MESSAGE, MyPlugin.IMAGE_PICKER_ACTIVITY);
            Intent pick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Every pick type except IMAGE_PICKER_ACTIVITY falls through to the camera intent
            // built above.
            if (pickType == MyPlugin.IMAGE_PICKER_ACTIVITY) {
                pick = new Intent(Intent.ACTION_PICK).setType("image/*");
            }
            // The pick type doubles as the request code so that readPicture can later tell a
            // camera result from a gallery one.
            startActivityForResult(pick, pickType);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SHARE_ACTIVITY) {
            // RESULT_OK maps to 1; cancel or any other code maps to 0.
            shareImageCallback.onShareComplete(resultCode == RESULT_OK ? 1 : 0);
            finish();
            return;
        }
        // A cancelled pick or missing data gives png null, so nothing is saved or uploaded and the
        // callback later gets "".
        final byte[] png = resultCode == RESULT_OK && data != null ? readPicture(requestCode, data) : null;
        final File image = png == null ? null : save(png);
        // Defaults to 0 when MyPlugin put no user id.
        final int idUser = getIntent().getIntExtra("idUser", 0);
        // The upload goes off the main thread; the callback gets "" when there is nothing to show.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Short-circuits, so nothing is uploaded when saving failed; a failed upload still
                // leaves the saved file on disk while the callback gets "".
                boolean uploaded = image != null && upload(png, idUser);
                // Runs on the worker thread, not the main thread, so the receiver must not touch
                // views directly.
                pickPathImage.onUpdateAvatarCallback(uploaded ? image.getAbsolutePath() : "");
            }
        }).start();
        // Finishes at once without waiting for the upload; the callback can arrive after this
        // activity is gone.
        finish();
    }

    private byte[] readPicture(int pickType, Intent data) {
        try {
            Bitmap bitmap;
            if (pickType == MyPlugin.IMAGE_PICKER_CAMERA_ACTIVITY) {
                // The camera returns its picture as a Bitmap in the "data" extra; a missing extra
                // throws and is caught below as null.
                bitmap = (Bitmap) data.getExtras().get("data");
            } else {
                InputStream in = getContentResolver().openInputStream(data.getData());
                // A stream that does not decode gives a null bitmap, and compress then throws into
                // the catch, so the result is null.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect on the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            return png.toByteArray();
        } catch (Exception e) {
            Log.e("CWGTech", "Error reading picture: " + e);
            return null;
        }
    }

    private File save(byte[] png) {
        // The avatar folder that MyPlugin.DeleteAllImage clears.
        File folder = MyPlugin.avatarFolder();
        // The millisecond timestamp gives each saved avatar its own name, so earlier files are
        // kept until DeleteAllImage.
        File image = new File(folder, "avatar_" + System.currentTimeMillis() + ".png");
        try {
            // The result of mkdirs is ignored; if the folder is missing, the FileOutputStream
            // throws and save returns null.
            folder.mkdirs();
            FileOutputStream fos = new FileOutputStream(image);
            fos.write(png);
            fos.close();
            return image;
        } catch (Exception e) {
            Log.e("CWGTech", "Error writing avatar: " + e);
            return null;
        }
    }

    private static boolean upload(byte[] png, int idUser) {
        try {
            // Fills the template: %d becomes the id and %@ is removed, so a template ending
            // "avatar?id=%d%@" with id 42 ends "avatar?id=42".
            URL url = new URL(MyPlugin.URL_UPLOAD_AVT.replace("%d", String.valueOf(idUser)).replace("%@", ""));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body is the raw PNG bytes, not a multipart form.
            connection.setRequestProperty("Content-Type", "image/png");
            OutputStream out = connection.getOutputStream();
            out.write(png);
            out.close();
            // Blocks until the server answers; 200 counts as success, while 400 or a refused
            // connection gives false.
            int code = connection.getResponseCode();
            connection.disconnect();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            Log.e("CWGTech", "Error uploading avatar: " + e);
            return false;
        }
    }
}
