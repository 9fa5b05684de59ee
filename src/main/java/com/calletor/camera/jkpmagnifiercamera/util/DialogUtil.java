/*
 * Shows a plain message dialog. Its OK button has no listener, so a tap only dismisses it, and
 * nothing comes back to the caller.
 */
package com.calletor.camera.jkpmagnifiercamera.util;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {

    /** A message with one OK button that closes it. */
    public static void showDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
