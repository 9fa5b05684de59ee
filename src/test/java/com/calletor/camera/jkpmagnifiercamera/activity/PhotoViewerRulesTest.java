/*
 * Checks how PhotoViewerActivity.fixCurrentIndex finds the current photo again after its list has
 * been rebuilt. The viewer is created with new instead of through Robolectric's lifecycle, since
 * only photoList, currentIndex and currentPath are read and written. requery stands for a fresh
 * query: it rebuilds the list of maps keyed by "data" and then asks the viewer to locate
 * currentPath in it.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The photo viewer's rules that its jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerRulesTest {

    /** Re-queries the viewer's list as paths, then lets it find its current photo again. */
    static void requery(PhotoViewerActivity viewer, String... paths) {
        // The list is cleared in place because fixCurrentIndex works on the viewer's own
        // photoList.
        viewer.photoList.clear();
        for (String path : paths) {
            HashMap<String, String> photo = new HashMap<>();
            photo.put("data", path);
            viewer.photoList.add(photo);
        }
        viewer.fixCurrentIndex();
    }

    /** After a deletion the index follows the current photo; without it, the newest is taken. */
    @Test
    public void fixCurrentIndexFollowsCurrentPhotoAfterDeletion() {
        PhotoViewerActivity viewer = new PhotoViewerActivity();
        // Newest first: "c" sits at index 0 and "a" at index 2.
        requery(viewer, "c", "b", "a");
        viewer.currentIndex = 2;
        viewer.currentPath = "a";
        // the list shrank past the index: searched backward from its end
        requery(viewer, "b", "a");
        assertEquals(1, viewer.currentIndex);
        // in range on another photo: searched before, then after
        viewer.currentIndex = 0;
        // Index 0 holds "b", not "a"; the search looks at earlier entries, finds none, then finds
        // "a" after it at index 1.
        requery(viewer, "b", "a");
        assertEquals(1, viewer.currentIndex);
        // the current photo itself was deleted: the first photo is taken, with its path
        requery(viewer, "b");
        assertEquals(0, viewer.currentIndex);
        assertEquals("b", viewer.currentPath);
        // An empty list leaves index -1 and an empty path.
        requery(viewer);
        assertEquals(-1, viewer.currentIndex);
        assertEquals("", viewer.currentPath);
        // -1 left from an empty list starts at the first photo
        requery(viewer, "d", "b");
        assertEquals(0, viewer.currentIndex);
        assertEquals("d", viewer.currentPath);
    }
}
