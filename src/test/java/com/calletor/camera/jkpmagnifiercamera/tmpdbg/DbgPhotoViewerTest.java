package com.calletor.camera.jkpmagnifiercamera.tmpdbg;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import com.calletor.camera.jkpmagnifiercamera.TestHost;
import com.calletor.camera.jkpmagnifiercamera.util.FileUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DbgPhotoViewerTest {
    @Test
    public void dbg() throws Exception {
        TestHost.setUp();
        System.out.println("ext=" + Environment.getExternalStorageDirectory());
        System.out.println("new=" + FileUtil.getNewSaveFolderPath());
        System.out.println("files=" + RuntimeEnvironment.getApplication().getExternalFilesDir(null));
        System.out.println("now=" + System.currentTimeMillis());
        new File(FileUtil.getNewSaveFolderPath()).mkdirs();
        new FileOutputStream(FileUtil.getNewSaveFolderPath() + "/x.jpg").close();
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        System.out.println("count=" + c.getCount());
    }
}
