/*
 * Gets a photo from the camera or a document picker and returns it as a JPEG data URL. start
 * launches the chosen activity and, for the camera, creates a cache file exposed through
 * VinPhotoProvider. read must then get the activity result on the same instance, since for the
 * camera it reuses the stored output URI. clear revokes the grants and deletes the file. read
 * opens the URI three times: for bounds, for EXIF orientation and for a downsampled decode.
 */
package com.beldeto.auto;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

final class VinPhoto {
    static final int CAMERA = 218, ALBUM = 219;
    private static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    private final Activity activity; private File temporary; private Uri output;

    /**
     * Cache files named as start names them and older than 24 hours (86,400,000 ms) are deleted
     * here, which covers files clear never removed.
     */
    VinPhoto(Activity activity) { this.activity = activity; File[] old = activity.getCacheDir().listFiles((folder, name) ->
            name.matches("vin-[0-9a-f-]{36}\\.jpg"));
        if (old != null) for (File item : old) if (item.lastModified() < System.currentTimeMillis()-86_400_000L) item.delete(); }

    void start(boolean camera) throws IOException { if (!camera) { activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), ALBUM); return; }
        temporary = new File(activity.getCacheDir(), "vin-"+UUID.randomUUID()+".jpg");
        if (!temporary.createNewFile()) throw new IOException("无法准备照片文件");
        // The file name is the single path segment, which is what VinPhotoProvider.file needs to
        // resolve it.
        output = new Uri.Builder().scheme("content").authority(VinPhotoProvider.AUTHORITY).appendPath(temporary.getName()).build();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output).addFlags(GRANTS);
        // The URI also goes into ClipData because an intent's grant flags apply to its data and
        // ClipData URIs, not to EXTRA_OUTPUT by itself.
        intent.setClipData(ClipData.newRawUri("VIN", output)); activity.startActivityForResult(intent, CAMERA); }

    String read(int request, Intent intent) throws Exception {
        Uri uri = request == CAMERA ? output : intent == null ? null : intent.getData();
        // Only content URIs are read, and an album pick that points back at this app's own
        // provider is refused.
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ||
                request == ALBUM && VinPhotoProvider.AUTHORITY.equals(uri.getAuthority())) throw new IOException("请选择照片");
        ContentResolver resolver = activity.getContentResolver();
        BitmapFactory.Options probe = new BitmapFactory.Options(); probe.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(uri)) { BitmapFactory.decodeStream(input, null, probe); }
        if (probe.outWidth < 1 || probe.outHeight < 1) throw new IOException("无法打开照片，请选择 JPEG 或 PNG");
        // inSampleSize doubles until the longest side divided by it is at most 3000. For an 8000
        // px side that is 8000, then 4000, then 2000, so it ends at 4.
        int size = Math.max(probe.outWidth, probe.outHeight); probe.inSampleSize = 1;
        while (size / probe.inSampleSize > 3000) probe.inSampleSize *= 2; int turn = 0, flip = 0;
        // EXIF orientation to rotation degrees and mirroring
        try (InputStream input = resolver.openInputStream(uri)) {
            int orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Transpose and transverse are a 90° or 270° turn plus a mirror, and a vertical flip
            // is a 180° turn plus a mirror. If EXIF can't be read, both values stay 0.
            turn = orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_TRANSPOSE ? 90 :
                    orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL ? 180 :
                            orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
                                    orientation == ExifInterface.ORIENTATION_TRANSVERSE ? 270 : 0;
            flip = orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL ||
                    orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
                    orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL ||
                    orientation == ExifInterface.ORIENTATION_TRANSVERSE ? 1 : 0; }
        catch (IOException ignored) {}
        probe.inJustDecodeBounds = false; Bitmap source;
        try (InputStream input = resolver.openInputStream(uri)) { source = BitmapFactory.decodeStream(input, null, probe); }
        if (source == null) throw new IOException("照片解码失败");
        Bitmap scaled;
        // Shrinks the longest side to 2000 px. A 6000 px side sampled by 2 decodes at 3000 and
        // gets a scale of 2000/3000 ≈ 0.67; smaller images keep scale 1.
        try { float scale = Math.min(1f, 2000f/Math.max(source.getWidth(), source.getHeight())); Matrix matrix = new Matrix();
            // The mirror is applied last, after the rotation.
            matrix.postScale(scale, scale); matrix.postRotate(turn); if (flip != 0) matrix.postScale(-1f, 1f);
            // createBitmap can return the source itself when nothing changes, so scaled is
            // recycled only when it is a new bitmap.
            scaled = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            try (ByteArrayOutputStream compressed = new ByteArrayOutputStream()) {
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, 88, compressed)) throw new IOException("照片处理失败");
                // NO_WRAP keeps the Base64 text free of line breaks inside the data URL.
                return "data:image/jpeg;base64,"+Base64.encodeToString(compressed.toByteArray(), Base64.NO_WRAP); }
            finally { if (scaled != source) scaled.recycle(); } }
        finally { source.recycle(); }
    }

    /**
     * Both fields are reset, so a second call does nothing more, and a later read for CAMERA finds
     * no URI and throws.
     */
    void clear() { if (output != null) activity.revokeUriPermission(output, GRANTS); if (temporary != null) temporary.delete(); temporary = null; output = null; }
}
