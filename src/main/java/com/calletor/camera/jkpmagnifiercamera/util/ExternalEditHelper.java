/*
 * Looks up images in the external media store through the content resolver. One method maps a file
 * path to its bucket id, and the other reads the newest image into an ExternalEditInfo owned by
 * the caller. Both close their cursor in finally. A null cursor gives null from the first and a
 * not-found result from the second.
 */
package com.calletor.camera.jkpmagnifiercamera.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class ExternalEditHelper {

    /** The media store's bucket_id of the file at path, or null when it is not indexed. */
    public static String getBucketId(Context context, String path) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.BUCKET_ID},
                MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // If several rows share the path, only the first is read.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Fills info from the most recently modified image in the media store. */
    public static void loadLastEdited(Context context, ExternalEditInfo info) {
        // Cleared first, so a reused info reports nothing found when the query fails or is empty;
        // its other fields then keep their earlier values.
        info.found = false;
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.DATE_MODIFIED},
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                info.id = cursor.getLong(0);
                info.path = cursor.getString(1);
                info.dateModified = cursor.getLong(2);
                info.found = info.path != null;
            }
        } finally {
            cursor.close();
        }
    }
}
