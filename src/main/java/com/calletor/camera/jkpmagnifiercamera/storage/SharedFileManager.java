package com.calletor.camera.jkpmagnifiercamera.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.calletor.camera.jkpmagnifiercamera.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SharedFileManager {
    Activity activity;
    ArrayList<String> sharedSources = new ArrayList<>();
    ArrayList<String> sharedCopies = new ArrayList<>();

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void clearLists() {
        sharedSources.clear();
        sharedCopies.clear();
    }

    public void clearSharedFiles() {
        File sharedDir = new File(activity.getExternalFilesDir(null), "shared");
        if(sharedDir != null) {
            // listFiles returns null when the folder does not exist yet, so nothing is deleted in
            // that case.
            File[] files = sharedDir.listFiles();
            if (files != null && files.length != 0) {
                for (int i = 0; i < files.length; i++) {
                    // Only plain files are removed. Subfolders and their contents stay.
                    if (files[i].isDirectory()) {
                        continue;
                    }

                    files[i].delete();
                }
            }
        }
    }

    /**
     * Returns 0 when nothing has been copied. File.lastModified also returns 0 if the latest copy
     * no longer exists.
     */
    public long getLastModified() {
        long lastModified = 0;
        if(sharedCopies.size() > 0) {
            String path = sharedCopies.get(sharedCopies.size() - 1);
            File file = new File(path);
            lastModified = file.lastModified();
        }
        return lastModified;
    }

    public String getLastCopyPath() {
        // Returns null when no copy exists, which includes every share made below API 24, since
        // those record no copy path.
        return sharedCopies.size() > 0 ? sharedCopies.get(sharedCopies.size() - 1) : null;
    }

    File getSharedDir() {
        return new File(activity.getExternalFilesDir(null), "shared");
    }

    public Uri shareFile(File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Copy into the app's shared folder and expose the copy through the FileProvider
            File sharedDir = getSharedDir();
            if (!sharedDir.exists()) {
                sharedDir.mkdirs();
            }

            String copyPath = sharedDir.getAbsolutePath() + "/" + file.getName();
            copyPath = FileUtil.getUniqueFilePath(copyPath);
            File copy = new File(copyPath);
            // A failed copy is only printed. Its path is still recorded and returned as a Uri.
            try {
                FileUtil.copyFile(file, copy);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sharedSources.add(file.getAbsolutePath());
            sharedCopies.add(copy.getAbsolutePath());
            // The authority must match the provider declared by the app, or getUriForFile throws
            // IllegalArgumentException.
            uri = FileProvider.getUriForFile(activity, "com.calletor.camera.jkpmagnifiercamera.myfileprovider", copy);
        } else {
            sharedSources.add(file.getAbsolutePath());
            uri = Uri.fromFile(file);
        }
        return uri;
    }
}
