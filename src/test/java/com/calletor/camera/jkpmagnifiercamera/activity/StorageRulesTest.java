/*
 * Checks, on a MainActivity built by Robolectric, how folderStore turns settings.saveFolderPath
 * into a save folder and how fileStore copies a photo before sharing it.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.calletor.camera.jkpmagnifiercamera.TestHost;
import com.calletor.camera.jkpmagnifiercamera.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {
    MainActivity activity;

    @Before
    public void start() {
        // TestHost.setUp runs before the activity is built, so whatever it prepares is already in
        // place when setup() takes the activity through create, start and resume.
        TestHost.setUp();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Missing parent folders are created first, so a photo can be put into a save folder that does
     * not exist yet; the three bytes only make the file non-empty.
     */
    static File write(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 2, 3});
        out.close();
        return file;
    }

    @Test
    public void saveFolderChoice() throws IOException {
        String oldFolder = FileUtil.getOldSaveFolderPath();
        String newFolder = FileUtil.getNewSaveFolderPath();

        // One keyword is given in upper case and the other in lower case, so the test passes only
        // if folderStore compares them without regard to case.
        activity.settings.saveFolderPath = "DEFAULT_NEW";
        assertEquals(newFolder, activity.folderStore.getSaveFolderPath());
        activity.settings.saveFolderPath = "default_old";
        assertEquals(oldFolder, activity.folderStore.getSaveFolderPath());

        File custom = new File(activity.getExternalFilesDir(null), "custom");
        custom.mkdirs();
        activity.settings.saveFolderPath = custom.getAbsolutePath();
        assertEquals(custom.getAbsolutePath(), activity.folderStore.getSaveFolderPath());

        // A missing custom folder falls back to the new folder while the old one is empty, and to
        // the old one once it holds photos.
        activity.settings.saveFolderPath = custom.getAbsolutePath() + "/gone";
        assertEquals(newFolder, activity.folderStore.getSaveFolderPath());
        // The same missing path now gives the old folder, so the fallback is worked out again on
        // every call from what the old folder holds.
        write(oldFolder + "/old.jpg");
        assertEquals(oldFolder, activity.folderStore.getSaveFolderPath());
    }

    @Test
    public void sharingTheSamePhotoTwiceMakesTwoCopies() throws IOException {
        File photo = write(FileUtil.getNewSaveFolderPath() + "/a.jpg");

        Uri first = activity.fileStore.shareFile(photo);
        String firstCopy = activity.fileStore.getLastCopyPath();
        Uri second = activity.fileStore.shareFile(photo);
        String secondCopy = activity.fileStore.getLastCopyPath();

        // Distinct Uris and copy paths, with the first copy still on disk, show that a second
        // share makes a new copy instead of overwriting the first.
        assertNotEquals(first, second);
        assertNotEquals(firstCopy, secondCopy);
        assertTrue(new File(firstCopy).exists());
        assertTrue(new File(secondCopy).exists());
        assertEquals(new File(activity.getExternalFilesDir(null), "shared").getAbsolutePath(),
                new File(secondCopy).getParent());
    }
}
