/*
 * Each query first walks external storage through scan, scanFolder and index, so a file a test has
 * just written shows up on the next query without any insert or scanner request.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * STAND-IN for the platform's media store (its MediaProvider and media scanner), for hosts that
 * have none, such as Robolectric. Not part of the app: tests and the start example register it
 * for authority "media" (Robolectric.setupContentProvider(MediaStoreProvider.class, "media")),
 * main code never does.
 *
 * It serves the images table (MediaStore.Images.Media.EXTERNAL_CONTENT_URI) from an in-memory
 * SQLite database with the columns the app reads and filters. Before each query it indexes the
 * image files on external storage as the scanner would have: a new file gets a row, a changed one
 * is updated under the same _id, and the rows of files that are gone are dropped. bucket_id is
 * the lower-case folder path's hashCode, as on the platform. Delete removes rows only.
 */
public class MediaStoreProvider extends ContentProvider {

    static final String TABLE = "images";

    SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, date_modified INTEGER, latitude DOUBLE,"
                + " orientation INTEGER, bucket_id TEXT, mime_type TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        // The uri is ignored, so every uri reads the images table, whereas the platform's provider
        // answers each uri, such as a single item's or the video table's, with its own data.
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(TABLE, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets the directory type here, while the platform gives the uri of a single
        // image that image's mime type.
        return "vnd.android.cursor.dir/image";
    }

    /** Brings the table in line with the image files now on external storage. */
    void scan() {
        File root = Environment.getExternalStorageDirectory();
        Set<String> found = new HashSet<>();
        scanFolder(root, root, found);
        Cursor cursor = db.query(TABLE, new String[]{"_data"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                if (!found.contains(cursor.getString(0))) {
                    db.delete(TABLE, "_data=?", new String[]{cursor.getString(0)});
                }
            }
        } finally {
            cursor.close();
        }
    }

    void scanFolder(File root, File folder, Set<String> found) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // App-private folders (Android/data, Android/obb) are not indexed, as on the platform.
                if (!(folder.equals(root) && file.getName().equals("Android"))) {
                    scanFolder(root, file, found);
                }
            } else {
                String mimeType = getMimeType(file.getName());
                if (mimeType != null) {
                    found.add(file.getAbsolutePath());
                    index(file, mimeType);
                }
            }
        }
    }

    /** Adds a row for a new file, or updates the row of a file modified since it was indexed. */
    void index(File file, String mimeType) {
        String path = file.getAbsolutePath();
        long modified = file.lastModified() / 1000;
        Cursor cursor = db.query(TABLE, new String[]{"date_modified"}, "_data=?", new String[]{path},
                null, null, null);
        boolean known;
        try {
            known = cursor.moveToFirst();
            if (known && cursor.getLong(0) == modified) {
                return;
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", file.getName());
        values.put("date_modified", modified);
        values.put("mime_type", mimeType);
        values.put("bucket_id", String.valueOf(file.getParent().toLowerCase(Locale.ROOT).hashCode()));
        values.put("orientation", 0);
        values.putNull("latitude");
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    values.put("orientation", 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    values.put("orientation", 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    values.put("orientation", 270);
                    break;
            }
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                values.put("latitude", latLong[0]);
            }
        } catch (IOException e) {
            // unreadable metadata: the row keeps orientation 0 and no latitude
        }
        if (known) {
            db.update(TABLE, values, "_data=?", new String[]{path});
        } else {
            db.insert(TABLE, null, values);
        }
    }

    /** The mime type of an image file name, or null for other files. */
    static String getMimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "bmp":
                return "image/bmp";
            case "webp":
                return "image/webp";
            default:
                return null;
        }
    }
}
