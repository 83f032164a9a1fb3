/*
 * Serves the camera's temporary JPEG files from the app cache directory through content URIs under
 * AUTHORITY. file turns a URI into a cache file after checking it, and openFile, getType and query
 * all go through it, so each rejects the same bad URIs. Insert, update and delete always throw.
 */
package com.beldeto.auto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class VinPhotoProvider extends ContentProvider {
    static final String AUTHORITY = "com.beldeto.auto.vinphoto";

    @Override public boolean onCreate() { return true; }

    private File file(Uri uri) { String name = uri.getLastPathSegment();
        // The authority, exactly one path segment and the vin-UUID.jpg name pattern that VinPhoto
        // uses must all match, so only such files directly in the cache directory resolve.
        if (!AUTHORITY.equals(uri.getAuthority()) || uri.getPathSegments().size() != 1 || name == null || !name.matches("vin-[0-9a-f-]{36}\\.jpg"))
            throw new IllegalArgumentException("无效照片");
        return new File(getContext().getCacheDir(), name); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File target = file(uri); if (!target.isFile()) throw new FileNotFoundException();
        // Mode "r" opens read-only; every other mode opens read-write and truncates, which lets
        // the camera app write the photo into the empty file.
        return ParcelFileDescriptor.open(target, "r".equals(mode) ? ParcelFileDescriptor.MODE_READ_ONLY :
                ParcelFileDescriptor.MODE_READ_WRITE|ParcelFileDescriptor.MODE_TRUNCATE); }

    @Override public String getType(Uri uri) { file(uri); return "image/jpeg"; }

    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
        // With no projection, the display name and size columns are returned; an unknown column
        // gets null in the single row.
        File target = file(uri); if (columns == null) columns = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor result = new MatrixCursor(columns, 1); MatrixCursor.RowBuilder row = result.newRow();
        for (String column : columns) row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? target.getName() :
                OpenableColumns.SIZE.equals(column) ? target.length() : null);
        return result; }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String where, String[] args) { throw new UnsupportedOperationException(); }
}
