/*
 * Deletion runs in AsyncTask's three steps. onPreExecute, on the UI thread, copies the paths and
 * ids of the selected rows and shows a dialog that the user cannot cancel. doInBackground then
 * deletes the files and their media store rows. onPostExecute dismisses the dialog and reloads the
 * list. setActivity and setMode must be called before execute, because every step reads the
 * activity. Any mode other than 0 makes all three steps do nothing.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.calletor.camera.jkpmagnifiercamera.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes the photo viewer's selected photos off the UI thread, behind the viewer's progress
 * dialog, then takes the viewer out of selection mode and reloads its list.
 */
public class DeleteTask extends AsyncTask<Void, Void, Void> {

    PhotoViewerActivity activity;
    /** 0: delete the selected photos. */
    int mode;

    /**
     * Written on the UI thread and read on the background thread; index i of paths and index i of
     * ids belong to the same photo.
     */
    ArrayList<String> paths = new ArrayList<>();
    ArrayList<String> ids = new ArrayList<>();

    public void setActivity(PhotoViewerActivity activity) {
        this.activity = activity;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    protected void onPreExecute() {
        if (mode == 0) {
            // The selection is read here, on the UI thread, before the lists can change.
            for (int i = 0; i < activity.photoList.size(); i++) {
                // A state of "0" means the row is not selected, and any other value marks it. For
                // example, states [0, 1, 0] copy only row 1.
                if (!activity.selectionStates.get(i).equals("0")) {
                    paths.add(activity.photoList.get(i).get("data"));
                    ids.add(activity.photoList.get(i).get("id"));
                }
            }
            activity.progressDialog = new ProgressDialog(activity);
            activity.progressDialog.setMessage(activity.getString(R.string.deleting_photos));
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            activity.progressDialog.setCancelable(false);
            activity.progressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (mode == 0) {
            for (int i = 0; i < paths.size(); i++) {
                // As for a single photo, the media store row goes only when the file was deleted.
                if (new File(paths.get(i)).delete()) {
                    // The id fills the "?" placeholder, so only the row whose _ID matches is
                    // removed.
                    activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + "=?", new String[]{ids.get(i)});
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mode == 0) {
            activity.progressDialog.dismiss();
            activity.selectionMode = false;
            // loadPhotos keeps the current photo when it was not deleted (fixCurrentIndex).
            activity.loadPhotos();
            // The next onResume reloads again.
            activity.actionInProgress = false;
        }
    }
}
