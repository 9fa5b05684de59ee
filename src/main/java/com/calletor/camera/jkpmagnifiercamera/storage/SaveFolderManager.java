/*
 * Prepares the two default save folders whose paths come from FileUtil and resolves the folder
 * pictures go to. getSaveFolderPath turns activity.settings.saveFolderPath into a real directory,
 * so PreferenceStore.loadSaveFolder must have filled it first. isFolderEmpty drives both that
 * load's default and the fallback here.
 */
package com.calletor.camera.jkpmagnifiercamera.storage;

import android.content.Context;

import com.calletor.camera.jkpmagnifiercamera.activity.MainActivity;
import com.calletor.camera.jkpmagnifiercamera.util.FileUtil;

import java.io.File;

public class SaveFolderManager {
    MainActivity activity;
    Context context;

    public void setActivity(MainActivity activity) {
        this.activity = activity;
        context = activity;
    }

    /**
     * Each default folder is created only if it is missing. The mkdirs results are not checked, so
     * the method returns true whatever happens.
     */
    public boolean ensureDirectories() {
        File oldDir = new File(FileUtil.getOldSaveFolderPath());
        if(!oldDir.exists()) {
            oldDir.mkdirs();
        }
        File newDir = new File(FileUtil.getNewSaveFolderPath());
        if(!newDir.exists()) {
            newDir.mkdirs();
        }
        return true;
    }

    public boolean isFolderEmpty() {
        File folder = new File(FileUtil.getOldSaveFolderPath());
        File[] filesInFolder = folder.listFiles();

        // A missing or unreadable folder makes listFiles return null and counts as empty, as does
        // one with zero entries. Subfolders count as content.
        return (filesInFolder == null || filesInFolder.length <= 0);
    }

    public String getSaveFolderPath() {
        String dirPath = activity.settings.saveFolderPath;
        boolean newFolder;
        boolean oldFolder;
        // The match is case-insensitive, so "DEFAULT_NEW" also selects the new folder.
        if(dirPath.compareToIgnoreCase("default_new") == 0) {
            oldFolder = false;
            newFolder = true;
        } else if(dirPath.compareToIgnoreCase("default_old") == 0) {
            oldFolder = true;
            newFolder = false;
        } else {
            // A custom folder is kept only if it is usable, else fall back to a default one
            File dir = new File(dirPath);
            if(FileUtil.isUsableFolder(dir)) {
                oldFolder = false;
                newFolder = false;
            } else {
                // An unusable custom path falls back the way loadSaveFolder picks its default: the
                // new folder when the old one is empty, else the old one.
                if(isFolderEmpty()) {
                    oldFolder = false;
                    newFolder = true;
                } else {
                    oldFolder = true;
                    newFolder = false;
                }
            }
        }

        // When both flags are false, the usable custom path is returned unchanged.
        if(newFolder) {
            dirPath = FileUtil.getNewSaveFolderPath();
        } else if(oldFolder) {
            dirPath = FileUtil.getOldSaveFolderPath();
        }
        return dirPath;
    }
}
