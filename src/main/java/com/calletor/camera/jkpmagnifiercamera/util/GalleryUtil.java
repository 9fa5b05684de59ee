/*
 * Keeps one process-wide thumbnail cache, which the viewer clears before each visit.
 */
package com.calletor.camera.jkpmagnifiercamera.util;

import android.graphics.Bitmap;
import android.util.LruCache;

public class GalleryUtil {

    /**
     * Grid thumbnails by photo id, shared by the photo viewer's grid; sized in bytes, an eighth of
     * the heap.
     */
    public static final LruCache<String, Bitmap> thumbnailCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Counting bytes makes the limit a byte budget: with a 256 MB heap, maxMemory
                    // / 8 allows 32 MB of bitmaps, and the least recently used go first.
                    return bitmap.getByteCount();
                }
            };

    /**
     * Readies the viewer that is about to open: thumbnails from an earlier visit are dropped, as
     * their photos may have been changed or replaced since.
     */
    public static void prepare() {
        thumbnailCache.evictAll();
    }
}
