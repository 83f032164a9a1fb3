/*
 * Tests the VIN photo path from start to finish. Page.photo starts the camera or picker, and the
 * test supplies a JPEG and hands back the activity result. It then reads the photo(...) script the
 * page got and decodes the data URL inside it. The cases are shrinking a camera shot and removing
 * its cache file, turning an album photo by its EXIF orientation, and the rules of the app's own
 * provider.
 */
package com.beldeto.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VinPhotoTest {
    /**
     * A fresh activity for each test, since JUnit builds one instance per test method.
     */
    private final Screen screen = new Screen();

    private static void jpeg(OutputStream out, int width, int height) throws IOException {
        // try (out) closes the caller's stream after the blank bitmap is written at quality 80.
        try (out) { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out); }
    }

    private Intent started(boolean camera) {
        // The test runs on the main thread, so runOnUiThread starts the intent at once and it is
        // already recorded here.
        screen.app.photo(camera); return shadowOf(screen.activity).getNextStartedActivityForResult().intent;
    }

    /** Hands the started activity's result to MainActivity and returns what the page was given. */
    private JSONObject result(Intent started, Intent data) throws Exception {
        shadowOf(screen.activity).receiveResult(started, Activity.RESULT_OK, data);
        // The read runs on a worker thread and page() posts to the main looper, so until idles
        // that looper until a photo( script has been evaluated.
        screen.until(() -> String.valueOf(shadowOf(screen.web).getLastEvaluatedJavascript()).startsWith("photo("));
        String script = shadowOf(screen.web).getLastEvaluatedJavascript();
        // substring(6, length - 1) strips "photo(" and the closing parenthesis, leaving the JSON.
        return new JSONObject(script.substring(6, script.length() - 1));
    }

    private static BitmapFactory.Options bounds(JSONObject page) throws Exception {
        byte[] bytes = Base64.decode(page.getString("ok").substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        // inJustDecodeBounds reads only the width and height, not the pixels.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); return options;
    }

    @Test public void cameraRoundTrip() throws Exception {
        // The capture intent's EXTRA_OUTPUT URI is written directly, as a camera app would write
        // it.
        Intent capture = started(true); Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(screen.activity.getContentResolver().openOutputStream(output), 4000, 3000);
        BitmapFactory.Options shown = bounds(result(capture, null));
        // 4000x3000 comes back as 2000x1500, half on each side, and no vin- file is left in the
        // cache.
        assertEquals(2000, shown.outWidth); assertEquals(1500, shown.outHeight);
        assertEquals(0, screen.activity.getCacheDir().listFiles((d, name) -> name.startsWith("vin-")).length);
    }

    @Test public void albumPhotoIsTurnedByItsExif() throws Exception {
        File picked = new File(screen.activity.getFilesDir(), "picked.jpg"); jpeg(new FileOutputStream(picked), 400, 200);
        ExifInterface exif = new ExifInterface(picked.getPath());
        // A 90-degree orientation on a 400x200 image must come back as 200x400.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)); exif.saveAttributes();
        Uri document = Uri.parse("content://com.example.documents/document/7");
        // The document URI serves the picked file whenever the resolver opens it.
        shadowOf(screen.activity.getContentResolver()).registerInputStreamSupplier(document, () -> {
            try { return new FileInputStream(picked); } catch (IOException e) { throw new AssertionError(e); } });
        BitmapFactory.Options shown = bounds(result(started(false), new Intent().setData(document)));
        assertEquals(200, shown.outWidth); assertEquals(400, shown.outHeight);
    }

    @Test public void ownProviderIsRefusedAsAnAlbumPickAndOnlyServesCaptureNames() throws Exception {
        Uri own = Uri.parse("content://" + VinPhotoProvider.AUTHORITY + "/vin-00000000-0000-0000-0000-000000000000.jpg");
        // A pick that points at the app's own provider gets the "please choose a photo" error.
        assertEquals("请选择照片", result(started(false), new Intent().setData(own)).getString("error"));
        Uri other = Uri.parse("content://" + VinPhotoProvider.AUTHORITY + "/picked.jpg");
        // The provider throws for any name that is not in the vin- capture form.
        assertThrows(IllegalArgumentException.class, () -> screen.activity.getContentResolver().openInputStream(other));
    }
}
