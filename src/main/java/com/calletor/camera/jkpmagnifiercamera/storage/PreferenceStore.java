/*
 * Mirrors several SharedPreferences files into public fields. Each load method opens one named
 * file and reads its keys into fields, falling back to defaults. Each save method writes the
 * fields back with a synchronous commit. setActivity must be called first, since every method uses
 * the stored context, and loadSaveFolder and loadColorEffect also read activity state. Every load
 * and save reassigns prefs, so it points at the file touched most recently.
 */
package com.calletor.camera.jkpmagnifiercamera.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import com.calletor.camera.jkpmagnifiercamera.activity.MainActivity;
import com.calletor.camera.jkpmagnifiercamera.camera.CameraOption;

public class PreferenceStore {
    MainActivity activity;
    Context context;
    SharedPreferences prefs;

    public boolean enableTimer;
    public String countDownTime;
    public boolean enableTimerSound;
    public boolean enableCaptureSound;

    public boolean enablePausePreviewSound;

    /**
     * Key and action choices are kept as strings, such as the defaults "6" and "0", and are not
     * parsed here.
     */
    public String volumeKey;
    public String onePressAction;
    public String longPressAction;

    public boolean enablePausePreviewButton;
    public boolean enablePausePreviewTimer;
    public String capturePicture;
    public boolean enableFlashlightAtStart;
    public String focusMode;
    public String photoViewer;
    public String saveFolderPath;

    /**
     * The caller must assign this before loadColorEffect or saveColorEffect runs, because both
     * dereference it and nothing in this class creates it.
     */
    public CameraOption colorEffectSettings;
    public long exEditorLaunchTime;

    public int playRatingFlag = 0;
    public int shareAppFlag = 0;

    /**
     * The default is 1, not 0. saveUsageSettings stores this value plus one, so each
     * load-then-save cycle advances the stored count by one.
     */
    public int appUsedCount = 1;
    public int colorStyle = 0;
    public boolean recommendDlgDontShow = false;

    /**
     * The first loadColorEffect sets this and nothing here clears it, so later loads skip the file
     * and the in-memory values stand.
     */
    boolean colorEffectLoaded = false;
    public int adRsmBtnClickCnt = 0;
    public int adRsmBtnClickTotCnt = 0;
    public PreferenceStore() { }

    public void setActivity(MainActivity activity) {
        this.activity = activity;
        context = activity;
    }

    public void loadMainSettings() {
        prefs = context.getSharedPreferences("JK.Fantasy_SettingPreference", Context.MODE_PRIVATE);
        enableTimer = prefs.getBoolean("pk_enable_timer", false);
        countDownTime = prefs.getString("pk_count_down_time", "3");
        enableTimerSound = prefs.getBoolean("pk_enable_timer_sound", true);
        enableCaptureSound = prefs.getBoolean("pk_enable_capture_sound", true);

        enablePausePreviewSound = prefs.getBoolean("pk_enable_pause_preview_sound", true);

        volumeKey = prefs.getString("pk_volume_key", "6");
        onePressAction = prefs.getString("pk_one_short_press", "0");
        longPressAction = prefs.getString("pk_one_long_press", "0");

        enablePausePreviewButton = prefs.getBoolean("pk_enable_pause_preview_show_button", true);
        enablePausePreviewTimer = prefs.getBoolean("pk_enable_pause_preview_timer", true);
        capturePicture = prefs.getString("pk_capture_picture", "0");
        enableFlashlightAtStart = prefs.getBoolean("pk_enable_flashlight_at_start", true);
        focusMode = prefs.getString("pk_focus_mode", "0");
    }

    public void loadPhotoSettings() {
        prefs = context.getSharedPreferences("JK.Fantasy_SettingPhotoPreference", Context.MODE_PRIVATE);
        photoViewer = prefs.getString("pk_photo_viewer", "0");
    }

    public void loadRatingSettings() {
        prefs = context.getSharedPreferences("JK.Fantasy_PlayRating", Context.MODE_PRIVATE);
        playRatingFlag = prefs.getInt("play_rating_flag", 0);
        shareAppFlag = prefs.getInt("share_app_flag", 0);
    }

    public void loadUsageSettings() {
        prefs = context.getSharedPreferences("JK.Fantasy_CEC_ForNotCamera_V1.1.1.ini", Context.MODE_PRIVATE);
        appUsedCount = prefs.getInt("app_used_count", 1);
        colorStyle = prefs.getInt("color_style", 0);
        recommendDlgDontShow = prefs.getBoolean("recommend_dlg_dont_show", false);
    }

    public void saveUsageSettings() {
        prefs = context.getSharedPreferences("JK.Fantasy_CEC_ForNotCamera_V1.1.1.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The field itself is not incremented, so two saves without a reload both write the same
        // value: a loaded 4 is stored as 5 each time.
        editor.putInt("app_used_count", appUsedCount + 1);
        editor.putInt("color_style", colorStyle);
        editor.putBoolean("recommend_dlg_dont_show", recommendDlgDontShow);
        editor.commit();
    }

    public void loadSaveFolder() {
        prefs = context.getSharedPreferences("JK.Fantasy_ForSaveFolder.ini", Context.MODE_PRIVATE);
        // The default depends on whether the old save folder holds any entries. If it is empty, a
        // missing key yields "default_new", otherwise "default_old". A stored path always wins
        // over either default.
        if(activity.folderStore.isFolderEmpty()) {
            saveFolderPath = prefs.getString("saveFolderPath", "default_new");
        } else {
            saveFolderPath = prefs.getString("saveFolderPath", "default_old");
        }
    }

    public void saveSaveFolder() {
        prefs = context.getSharedPreferences("JK.Fantasy_ForSaveFolder.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("saveFolderPath", saveFolderPath);
        editor.commit();
    }

    public void loadColorEffect() {
        if(!colorEffectLoaded) {
            prefs = context.getSharedPreferences("JK.Fantasy_ColorEffectCamera_V1.0.0.ini", Context.MODE_PRIVATE);
            // The default camera is back-facing unless useBackCamera is false and switchingCamera
            // is true. It matters only when no cameraChoice has been stored.
            if (activity.useBackCamera) {
                colorEffectSettings.cameraChoice = prefs.getString("cameraChoice", String.valueOf(Camera.CameraInfo.CAMERA_FACING_BACK));
            } else if (activity.switchingCamera) {
                colorEffectSettings.cameraChoice = prefs.getString("cameraChoice", String.valueOf(Camera.CameraInfo.CAMERA_FACING_FRONT));
            } else {
                colorEffectSettings.cameraChoice = prefs.getString("cameraChoice", String.valueOf(Camera.CameraInfo.CAMERA_FACING_BACK));
            }
            // saveColorEffect always writes true for this key, so after the first save
            // alertMessageShowed loads as true.
            colorEffectSettings.alertMessageShowed = prefs.getBoolean("alertMessageShowed", false);
        }
        colorEffectLoaded = true;
    }

    public void saveColorEffect() {
        // Nothing is written until loadColorEffect has set colorEffectLoaded.
        if(colorEffectLoaded) {
            prefs = context.getSharedPreferences("JK.Fantasy_ColorEffectCamera_V1.0.0.ini", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("cameraChoice", colorEffectSettings.cameraChoice);
            editor.putBoolean("alertMessageShowed", true);
            editor.commit();
        }
    }

    public void loadExEditorTime() {
        prefs = context.getSharedPreferences("JK.Fantasy_ForPhotoExEditor.ini", Context.MODE_PRIVATE);
        // This is 0 when the key was never written, and no method in this class writes it.
        exEditorLaunchTime = prefs.getLong("time_for_launch_ex_editor", 0);
    }

    public void loadAdSettings() {
        prefs = context.getSharedPreferences("JK.Fantasy_ForAdInfo.ini", Context.MODE_PRIVATE);
        // Both counters default to 0. saveAdSettings writes the fields back as they are, with no
        // increment, unlike saveUsageSettings.
        adRsmBtnClickCnt = prefs.getInt("ad_rsm_btn_click_cnt", 0);
        adRsmBtnClickTotCnt = prefs.getInt("ad_rsm_btn_click_tot_cnt", 0);
    }

    public void saveAdSettings() {
        prefs = context.getSharedPreferences("JK.Fantasy_ForAdInfo.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ad_rsm_btn_click_cnt", adRsmBtnClickCnt);
        editor.putInt("ad_rsm_btn_click_tot_cnt", adRsmBtnClickTotCnt);
        editor.commit();
    }
}
