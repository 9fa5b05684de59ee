/*
 * Static helpers for the save folders, storage state and file moves, built on java.io.File and the
 * external storage state. Paths are handled as strings split at the last '/'. getUniqueFilePath
 * builds on getParentPath and getFileName, and moveFile falls back on copyFile.
 */
package com.calletor.camera.jkpmagnifiercamera.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /** The save folder of earlier versions, at the top of external storage. */
    public static String getOldSaveFolderPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Magnifier";
    }

    /** The default save folder, under the shared Pictures folder. */
    public static String getNewSaveFolderPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getAbsolutePath() + "/Magnifier";
    }

    /** Mounted storage; a read-only mount counts only when writing is not needed. */
    public static boolean isStorageReady(boolean needWrite) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        // A read-only mount is refused when writing is needed. Every other state, such as
        // unmounted or removed, gives false.
        return !needWrite && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExistingFolder(String path) {
        return path != null && new File(path).isDirectory();
    }

    /** An existing folder that can be written to. */
    public static boolean isUsableFolder(File dir) {
        return dir.isDirectory() && dir.canWrite();
    }

    public static boolean isWritable(String path) {
        return path != null && new File(path).canWrite();
    }

    /** The path of the file at index in the folder's listing, or null past its end. */
    public static String getFilePath(String folderPath, int index) {
        // listFiles gives null for a path that is not a folder or on an I/O error. Its order is
        // not sorted, so an index only means something against the same unchanged listing.
        File[] files = new File(folderPath).listFiles();
        if (files == null || index < 0 || index >= files.length) {
            return null;
        }
        return files[index].getAbsolutePath();
    }

    public static String getFileName(String path) {
        // Without a '/', lastIndexOf gives −1 and the whole path comes back.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String getParentPath(String path) {
        int slash = path.lastIndexOf('/');
        // With no '/' the path comes back unchanged.
        return slash > 0 ? path.substring(0, slash) : path;
    }

    /**
     * The path itself when no file stands there, else the first free of name-1.ext, name-2.ext
     * and so on.
     */
    public static String getUniqueFilePath(String path) {
        if (!new File(path).exists()) {
            return path;
        }
        String folder = getParentPath(path);
        String name = getFileName(path);
        // Example: with /p/a.jpg taken, base a and extension .jpg give /p/a-1.jpg, then
        // /p/a-2.jpg, and so on until one is free. A leading dot, as in .nomedia, counts as no
        // extension and gives .nomedia-1.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate;
        int index = 1;
        do {
            candidate = folder + "/" + base + "-" + index + extension;
            index++;
        } while (new File(candidate).exists());
        return candidate;
    }

    public static void copyFile(File source, File destination) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns −1 at end of stream, which ends the loop. The output is closed
                // before the input.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Renames, or copies and deletes when a rename across folders is refused. */
    public static boolean moveFile(File source, File destination) {
        if (source.renameTo(destination)) {
            return true;
        }
        try {
            copyFile(source, destination);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // After a successful copy, the result is whether the source could be deleted; false here
        // leaves both files in place.
        return source.delete();
    }
}
