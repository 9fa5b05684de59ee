/*
 * Shows the photos of one folder, named by the "folder_path" extra, as a full-screen swipeable
 * pager kept in step with a thumbnail grid fragment, and lets the user edit, share and delete
 * them. Loading starts in onResume: loadPhotos calls checkStorageState, which queries the media
 * store into photoList and the parallel selectionStates list and repairs currentIndex, and
 * refreshAll then rebuilds the pager and grid. A busy query is retried through the weakly held
 * message handler. Edits go to an external app under request 105 and are reconciled in
 * handleEditorReturn on the next resume. File moves and copies set mediaScanPending, start a
 * background waiter and then request a scan; the waiter reloads once the scan reports back or it
 * times out.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calletor.camera.jkpmagnifiercamera.AppConfig;
import com.calletor.camera.jkpmagnifiercamera.R;
import com.calletor.camera.jkpmagnifiercamera.fragment.PhotoGridFragment;
import com.calletor.camera.jkpmagnifiercamera.fragment.PhotoPageFragment;
import com.calletor.camera.jkpmagnifiercamera.storage.SharedFileManager;
import com.calletor.camera.jkpmagnifiercamera.util.ButtonDrawableUtils;
import com.calletor.camera.jkpmagnifiercamera.util.ExternalEditHelper;
import com.calletor.camera.jkpmagnifiercamera.util.ExternalEditInfo;
import com.calletor.camera.jkpmagnifiercamera.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoViewerActivity extends FragmentActivity {

    /**
     * Waits off the main thread for the media scanner callback to clear mediaScanPending, then
     * reloads the list on the main thread. It must be started after mediaScanPending is set to
     * true, or the loop ends at once.
     */
    private class WaitForScanTask extends AsyncTask<Void, Void, Void> {

        int waitCount = 0;

        @Override
        protected Void doInBackground(Void... params) {
            // Bounded polling: waitCount reaches 50 on the 50th pass, after 49 sleeps of 100 ms,
            // so the wait lasts at most about 4.9 seconds even if the scan never reports back.
            while (mediaScanPending) {
                waitCount++;
                if (waitCount >= 50) {
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }   // end while
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread, whether the scan finished or the wait timed out, so the
            // pager and grid always end up rebuilt from a fresh query.
            reloadPhotos();
        }

    };

    /**
     * Runs delayed loads sent by sendLoadDelayed. It holds the activity only through a weak
     * reference, so a pending message does not keep a finished activity alive.
     */
    public static class DelayedLoadHandler extends Handler {

        private WeakReference<PhotoViewerActivity> activityRef;

        private DelayedLoadHandler(PhotoViewerActivity activity) {
            this.activityRef = new WeakReference<PhotoViewerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been collected, the message is dropped and no load
            // happens.
            PhotoViewerActivity parent = activityRef.get();
            if (parent != null) {
                // 1536: delayed load request
                if (msg.what == 1536) {
                    parent.loadPhotos();
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Builds one PhotoPageFragment per entry of photoList and tracks the live ones in
     * fragmentsByPosition, so the page-change listener can reach the fragment for the selected
     * position.
     */
    class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Each page gets a file URI built from the row's "data" path and the orientation
            // stored as a string by readCursor, parsed back to an int.
            PhotoPageFragment ppf = new PhotoPageFragment(i);

            ppf.setImageUri("file://" + photoList.get(i).get("data"));
            ppf.setOrientation(Integer.valueOf(photoList.get(i).get("orientation")));
            // Registering here lets onPageSelected find the fragment later. destroyItem removes
            // the entry again when the pager drops the page.
            fragmentsByPosition.put(i, ppf);
            return ppf;
        }

        @Override
        public int getCount() {
            return photoList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged discard and
            // recreate all pages. This is needed because readCursor replaces photoList wholesale,
            // so an old page may now show a different photo.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // The map entry is removed along with the page, so fragmentsByPosition only holds
            // fragments the pager still keeps. The bitmap is released only if the fragment ever
            // created its view.
            PhotoPageFragment ppf = fragmentsByPosition.remove(position);
            if (ppf != null) {
                if (ppf.imageView != null) {
                    ppf.releaseImage();
                    System.gc();
                }
            }
        }

    }

    public ViewPager viewPager;
    public PagerAdapter pagerAdapter;

    /**
     * Grid layout mode, cycled 1 -> 2 -> 3 -> 1 by the number-row button. It is loaded from
     * preferences in onCreate (default 1) and saved back in onDestroy.
     */
    public int numberRow;

    /**
     * Set by onActivityResult for request 105 and consumed by the next onResume, which runs
     * handleEditorReturn instead of a normal load.
     */
    Boolean returnedFromEditor = false;
    /**
     * True when the editor returned RESULT_OK. Only the pre-Android-7 branch of handleEditorReturn
     * reads it.
     */
    Boolean editSaved = false;

    PhotoGridFragment gridFragment;

    CheckBox selectAllCheckBox;
    Button editButton;
    Button shareButton;
    Button deleteButton;
    Button numberRowButton;

    ProgressDialog progressDialog;

    SharedPreferences prefs;
    /**
     * Time in seconds when the external editor was last launched. It is persisted so it survives
     * the activity being recreated while the editor is open. It is compared with file modification
     * times in handleEditorReturn.
     */
    long launchEditorTime;
    /**
     * photoId and photoPath capture the photo that was current when the editor was launched.
     * moveCurrentToFolder acts on them, not on the current selection at return time.
     */
    String photoId;
    String photoPath;
    String folderPath = "";

    /**
     * One map per media row with the keys id, data, display_name, date_modified, latitude and
     * orientation, all stored as strings. Rows are ordered newest-modified first.
     */
    public ArrayList< HashMap<String, String> > photoList = new ArrayList<>();
    public boolean barsVisible = true;

    /**
     * Index of the shown photo. It is -1 when the list is empty, and fixCurrentIndex keeps it
     * pointing at currentPath after a reload.
     */
    public int currentIndex = 0;
    public String currentPath = "";
    public Boolean selectionMode = false;
    /**
     * Parallel to photoList, index for index: "0" means not selected, while "1" and "-2" are set
     * by select-all. Counting code treats any value other than "0" as selected.
     */
    public List<String> selectionStates = new ArrayList<>();

    /**
     * Set while a multi-delete runs, so the next onResume skips its reload and onPause keeps
     * selection mode on.
     */
    Boolean actionInProgress = false;
    Boolean paused = false;

    SharedFileManager uriHelper = new SharedFileManager();

    Handler handler = new Handler();
    public final DelayedLoadHandler messageHandler = new DelayedLoadHandler(this);

    /**
     * Keyed by pager position. It is filled in getItem and emptied in destroyItem.
     */
    private Map<Integer, PhotoPageFragment> fragmentsByPosition = new HashMap<>();

    LinearLayout recyclerContainer;
    RelativeLayout topBarLayout;
    RelativeLayout progressBar;

    /**
     * Shared between the media scanner callback, which clears it, and WaitForScanTask, which polls
     * it from a background thread.
     */
    boolean mediaScanPending = false;

    //============================ hideBars ====================================


    public void hideBars() {
        // The bars are set to GONE only when their slide-out animations end, so they stay visible
        // while sliding away.
        Animation topAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_hide);
        topAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hide view
                topBarLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        topBarLayout.startAnimation(topAnimation);


        Animation bottomAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_hide);
        bottomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hide view
                recyclerContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        recyclerContainer.startAnimation(bottomAnimation);

        // barsVisible flips at once, before the animations finish, so a caller checking it during
        // the animation sees the target state.
        barsVisible = false;
    };

    //============================ showBars ====================================

    public void showBars() {
        // Mirror of hideBars: the views become VISIBLE when the animations start, so the slide-in
        // is drawn.
        Animation topAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_show);
        topAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Show view
                topBarLayout.setVisibility(View.VISIBLE);
            }
        });
        topBarLayout.startAnimation(topAnimation);


        Animation bottomAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_show);
        bottomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Show view
                recyclerContainer.setVisibility(View.VISIBLE);
            }
        });
        recyclerContainer.startAnimation(bottomAnimation);

        barsVisible = true;
    };

    //============================ onCreate ====================================

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        uriHelper.setActivity(this);

        // The window feature must be requested before setContentView, which follows a few lines
        // below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The launching intent must carry extras with "folder_path". Every query and move in this
        // activity is scoped to that folder.
        folderPath = getIntent().getExtras().getString("folder_path");

        setContentView(R.layout.activity_photo_viewer);

        // load number row from preferences
        loadNumberRowPref();
        loadEditorTime();

        initViews();

        setupPager();
        // The pager is set up before the grid fragment is added. The fragment transaction is
        // committed and applied later by the fragment manager, so gridFragment's views and adapter
        // are used only from later callbacks.
        setupGridFragment();
    }

    //======================= onStart/Stop/Restart/Resume =================================

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    //=========================== onResume ====================================

    @Override
    protected void onResume() {

        super.onResume();

        paused = false;

        // Without write permission, the activity closes and reports RESULT_CANCELED with
        // "WriteStoragePermissionDeny" set, so the caller can tell the reason.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){

            // Exactly one of three paths runs per resume: reconcile an editor return, skip once
            // after a background action, or do a normal reload.
            if (returnedFromEditor) {
                returnedFromEditor = false;
                // The launch time is re-read from preferences because the activity may have been
                // recreated while the editor was open.
                loadEditorTime();
                handleEditorReturn();
                // After the editor result has been handled, the shared file copies made for it are
                // no longer needed.
                uriHelper.clearSharedFiles();
            }else if (actionInProgress) {
                // A running multi-delete handles its own reload, so this resume clears the flag
                // and loads nothing.
                actionInProgress = false;
            }else {
                loadPhotos();
            }

        }else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putBoolean("WriteStoragePermissionDeny", true);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
        }   // end if

    }// end onResume

    //============================ onWindowFocusChanged ====================================

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    //============================ onPause ====================================

    @Override
    protected void onPause() {
        paused = true;
        // Leaving the screen ends selection mode, except while a multi-delete is running, because
        // that task still depends on the current selection.
        if (!actionInProgress) {
            selectionMode = false;
        }
        super.onPause();
    }

    //============================= onStop =====================================

    @Override
    protected void onStop() {
        super.onStop();
    }

    //============================= onDestroy =====================================

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Persists the grid mode chosen with the number-row button, for the next launch.
        saveNumberRowPref();
    }

    //========================= onBackPressed ======================================

    @Override
    public void onBackPressed() {
        // In selection mode, Back only leaves selection mode and redraws the grid; a second Back
        // closes the activity.
        if (!selectionMode) {
            super.onBackPressed();
        }else {
            selectionMode = false;
            updateSelectionUi();
            gridFragment.adapter.notifyDataSetChanged();
        }
    }

    //========================= onOptionsItemSelected ========================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every menu item as handled without acting on it.
        return true;
    }

    //============================= onActivityResult =====================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 105: external editor
        if (requestCode == 105) {
            if (resultCode == RESULT_OK) {
                returnedFromEditor = true;
                editSaved = true;
            }else {
                returnedFromEditor = true;
                editSaved = false;
            }   // end if
        }

        // 104: share
        if (requestCode == 104) {
            // The share target has finished with the files, so the shared copies are cleared.
            uriHelper.clearSharedFiles();
        }   // end if

    }   // end onActivityResult

    //=======================initViews====================================

    private void initViews(){

        recyclerContainer = findViewById(R.id.recycleview_container);
        topBarLayout = findViewById(R.id.layout_top_bar);

        numberRowButton = findViewById(R.id.btn_number_row);

        selectAllCheckBox = findViewById(R.id.cb_toggle_select_all);
        // Adds 10 dp of left padding, converted to pixels with rounding. For example, at density
        // 2.0 this gives (int)(20 + 0.5) = 20 extra pixels.
        float scale = getResources().getDisplayMetrics().density;
        selectAllCheckBox.setPadding((int)(10.0f * scale + 0.5f) + selectAllCheckBox.getPaddingLeft(), selectAllCheckBox.getPaddingTop(), selectAllCheckBox.getPaddingRight(), selectAllCheckBox.getPaddingBottom());

        editButton = findViewById(R.id.btn_edit);
        shareButton = findViewById(R.id.btn_share);
        deleteButton = findViewById(R.id.btn_delete);

        progressBar = findViewById(R.id.progressBar);

        // set up button image
        if (numberRow==3) {
            ButtonDrawableUtils.setBackground(this.numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_1row));
        }else if (numberRow==2) {
            ButtonDrawableUtils.setBackground(this.numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_3row));
        }else {
            ButtonDrawableUtils.setBackground(this.numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_2row));
        }   // end if

        numberRowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changing the layout while the grid is still scrolling or settling is ignored.
                if (gridFragment.recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                    // the RecyclerView is still scrolling or settling
                    return;
                }
                if (numberRow==3) {
                    numberRow = 1;
                }else if (numberRow==2) {
                    numberRow = 3;
                }else {
                    numberRow = 2;
                }   // end if
                gridFragment.setNumberRow(numberRow);

                // keep current position
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        gridFragment.recyclerView.scrollToPosition(currentIndex);
                    }
                });

                // set up button image
                if (numberRow==3) {
                    ButtonDrawableUtils.setBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_1row));
                }else if (numberRow==2) {
                    ButtonDrawableUtils.setBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_3row));
                }else {
                    ButtonDrawableUtils.setBackground(numberRowButton, getResources().getDrawable(R.drawable.selector_btn_photoview_2row));
                }   // end if
            }
        });

        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all marks jpg entries "1" and all others "-2", both of which count as
                // selected. The extension is taken after the last dot of display_name. For
                // example, "IMG_1.JPG" gives "JPG", which matches case-insensitively. A name with
                // no dot yields the whole name.
                if (selectAllCheckBox.isChecked()) {
                    for (int i=0; i<photoList.size(); i++) {
                        String path = photoList.get(i).get("display_name");
                        int dot = path.lastIndexOf('.');
                        String extension = path.substring(dot + 1);
                        if (!extension.equalsIgnoreCase("jpg")) {
                            selectionStates.set(i, "-2");
                        }else {
                            selectionStates.set(i, "1");
                        }   // end if
                    }   // end for
                }else {
                    for (int j=0; j<photoList.size(); j++) {
                        selectionStates.set(j, "0");
                    }   // end for
                }   // end if
                // The counter text and the button visibility are recomputed before the grid
                // redraws its checkmarks.
                updateSelectionUi();
                gridFragment.adapter.notifyDataSetChanged();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPhoto();
            }
        });

        // Share
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelected();
            }
        });

        // Delete
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });

    }


    /**
     * Default mode is 1 when nothing has been saved yet.
     */
    public void loadNumberRowPref() {
        prefs = getSharedPreferences("JK.Fantasy_ForPhotoViewer.ini", MODE_PRIVATE);
        numberRow = prefs.getInt("number_row", 1);
    }

    public void saveNumberRowPref() {
        prefs = getSharedPreferences("JK.Fantasy_ForPhotoViewer.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("number_row", numberRow);
        // commit() writes synchronously. This matters in onDestroy, where the process may end soon
        // after.
        editor.commit();
    }

    public void loadEditorTime() {
        prefs = getSharedPreferences("JK.Fantasy_ForPhotoExEditor.ini", MODE_PRIVATE);
        // Defaults to 0 when no editor launch has been recorded, so any dated edit counts as
        // newer.
        launchEditorTime = prefs.getLong("time_for_launch_ex_editor", 0);
    }

    public void saveEditorTime() {
        prefs = getSharedPreferences("JK.Fantasy_ForPhotoExEditor.ini", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("time_for_launch_ex_editor", launchEditorTime);
        editor.commit();
    }

    //================ setupGridFragment ===================================

    void setupGridFragment() {
        gridFragment = new PhotoGridFragment();
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replaces whatever occupies the placeholder container with a new grid fragment. A later
        // call would discard the earlier fragment.
        transaction.replace(R.id.recyclerview_fake, gridFragment);
        transaction.commit();
    }   // end setupGridFragment

    //================================= setupPager ===================================

    void setupPager() {
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                currentPath = photoList.get(position).get("data");

                PhotoPageFragment ppf = fragmentsByPosition.get(position);
                if (ppf != null) {
                    // A page may have been created without its image loaded. The image is loaded
                    // here only if the fragment exists and already has its view.
                    if (!ppf.imageLoaded) {
                        if (ppf.imageView != null) {
                            ppf.loadImage();
                        }   // end if!=null
                    }
                }
                // Keeps the grid scrolled to the shown photo and redraws it so the highlight
                // follows the pager.
                gridFragment.recyclerView.scrollToPosition(currentIndex);
                gridFragment.adapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Keeps one page on each side alive; farther pages go through destroyItem and free their
        // bitmaps.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);
    }   // end setupPager

    //============================= checkStorageState =====================================

    // returns 0: no error, 1: storage not ready, 2: storage busy, 3: photo not found
    int checkStorageState() {
        int result = 0;
        if (!FileUtil.isStorageReady(true)) {
            // not ready
            result = 1;
        } else {
            if (!queryPhotos()) {
                // loading
                result = 2;
            } else {
                if (photoList.size() == 0) {
                    // photo not found
                    result = 3;
                } else {
                   // no error
                    result = 0;
                    fixCurrentIndex();
                }   // end if
            }   // end if
        }   // end if
        return result;
    }   // end checkStorageState

    // ========================= sendLoadDelayed ===============================

    void sendLoadDelayed(int delayTime) {
        // Message code 1536 is the only one DelayedLoadHandler acts on. It calls loadPhotos after
        // the delay, in milliseconds.
        Message msg = messageHandler.obtainMessage();
        msg.what = 1536;
        messageHandler.sendMessageDelayed(msg, delayTime);
    }   // end sendLoadDelayed

    // ========================= loadPhotos ===============================

    void loadPhotos() {

        // Handles the result codes of checkStorageState. Codes 1 and 3 close the activity with a
        // toast; code 3 first clears the pager and grid.
        int result = checkStorageState();
        if (result==1) {
            Toast.makeText(this, this.getString(R.string.StorageIsNotReady), Toast.LENGTH_LONG).show();
            finish();
        }else if (result==3) {
            Toast.makeText(this, this.getString(R.string.PhotoNotFound), Toast.LENGTH_LONG).show();
            refreshAll();
            finish();
        }else if (result==2) {
            // A busy query (no cursor yet) is retried every 300 ms with a spinner shown. The retry
            // chain stops while the activity is paused, and the next onResume starts a fresh load.
            if (paused) {
                progressBar.setVisibility(View.GONE);
            }else {
                sendLoadDelayed(300);
                progressBar.setVisibility(View.VISIBLE);
            }   // end if
        }else {
            refreshAll();
            progressBar.setVisibility(View.GONE);
        }   // end if

    }   // end loadPhotos
    //=============================== updateSelectionUi ===================================

    public void updateSelectionUi() {
        // In selection mode, edit is hidden, and share and delete appear only when something is
        // selected. For example, 25 selected hides share but keeps delete, because shareSelected
        // accepts at most 20.
        if (selectionMode) {
            int selectionCount=0;
            for (int i=0; i<photoList.size(); i++) {
                if (selectionStates.get(i)!="0") {
                    selectionCount++;
                }   // end if
            }   // end for
            selectAllCheckBox.setVisibility(View.VISIBLE);
            selectAllCheckBox.setText(String.valueOf(selectionCount) + "/" + String.valueOf(photoList.size()));
            // The select-all box shows checked only when every entry counts as selected, so
            // unselecting one photo clears it.
            if (selectionCount==selectionStates.size()) {
                selectAllCheckBox.setChecked(true);
            }else {
                selectAllCheckBox.setChecked(false);
            }   // end if
            editButton.setVisibility(View.GONE);
            if (selectionCount==0) {
                shareButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }else if ((selectionCount>0) && (selectionCount<=20)) {
                shareButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            }else {
                // more than 20 selected: sharing not allowed
                shareButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
            }   // end if
        }else {
            // Outside selection mode, the action buttons always act on the current photo, so all
            // three are shown.
            selectAllCheckBox.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        }   // end if
    }   // end updateSelectionUi

    //=================================== refreshPager ===================================

    void refreshPager() {
        // With an empty list there is no page to select, so only the adapters are notified.
        if (photoList.size() == 0) {
            pagerAdapter.notifyDataSetChanged();
            gridFragment.adapter.notifyDataSetChanged();
        }else {
            // The jump to currentIndex is delayed by 100 ms so it runs after the adapter has
            // rebuilt its pages from the notification below; setting it earlier could target pages
            // about to be replaced.
            viewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (currentIndex >= 0) {
                        viewPager.setCurrentItem(currentIndex);
                    }
                }   // end run
            }, 100);
            pagerAdapter.notifyDataSetChanged();
            gridFragment.adapter.notifyDataSetChanged();
        }   // end if
    }   // end refreshPager

    //==================================== refreshAll ====================================

    void refreshAll() {
        updateSelectionUi();
        refreshPager();
    }   // end refreshAll

    //==================================== queryPhotos ====================================

    Boolean queryPhotos() {
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.ORIENTATION};
        String selection;
        String[] selectionArgs = null;
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        String bucketId = null;
        // The media-store bucket of the folder is taken from the first file in it for which
        // ExternalEditHelper returns a bucket id; later files are not examined once one matches.
        File folder = new File(folderPath);
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i<files.length; i++) {
            String path = FileUtil.getFilePath(folderPath, i);
            if (path != null) {
                bucketId = ExternalEditHelper.getBucketId(this, path);
                if (bucketId != null) {
                    break;
                }   // end if
            }   // end if
        }   // end for
        selection = "bucket_id='" + bucketId + "'";
        // AppConfig.photoFormat narrows the query. JPEG_PNG allows jpeg and png, any other value
        // except ALL allows jpeg only, and ALL adds no type filter.
        if (AppConfig.photoFormat != PhotoFormat.ALL) {
            if (AppConfig.photoFormat == PhotoFormat.JPEG_PNG) {
                selection = "( mime_type='image/jpeg' OR mime_type='image/png' ) AND " + selection;
            }else {
                selection = "mime_type='image/jpeg' AND " + selection;
            }   // end if
        }   // end if
        Cursor imageCursor =
                getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, selection, selectionArgs, sortOrder);
        // A null cursor is what checkStorageState reports as code 2 (busy). Whenever a cursor is
        // returned, its rows replace the list and the cursor is closed here.
        Boolean succeed = (imageCursor != null);
        if (succeed) {
            readCursor(imageCursor);
            imageCursor.close();
        }
        return succeed;
    }   // end queryPhotos

    // ------------------------ readCursor ----------------------------------------------------

    private void readCursor(Cursor cursor) {
        // Both lists are cleared together so selectionStates stays the same length as photoList.
        // Every earlier selection is dropped on each reload.
        if (photoList.size() > 0) {
            selectionStates.clear();
            photoList.clear();
        }   // end if

        if (cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                int indexOfId = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int indexOfPath = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int indexOfDisplayName = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int indexOfDateModified = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                int indexOfLatitude = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                int indexOfOrientation = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);

                long id;
                String path;
                String displayName;
                String dateModified;
                String latitude;
                int orientation;
                do {
                    id = cursor.getLong(indexOfId);
                    path = cursor.getString(indexOfPath);
                    displayName = cursor.getString(indexOfDisplayName);
                    dateModified = cursor.getString(indexOfDateModified);
                    latitude = cursor.getString(indexOfLatitude);
                    // Orientation is read as an int and stored as a string.
                    // PhotoPagerAdapter.getItem parses it back with Integer.valueOf.
                    orientation = cursor.getInt(indexOfOrientation);

                    HashMap<String, String> hashMap = new HashMap<>();

                    hashMap.put("id", id + "");
                    hashMap.put("data", path);
                    hashMap.put("display_name", displayName);
                    hashMap.put("date_modified", dateModified);
                    hashMap.put("latitude", latitude);
                    hashMap.put("orientation", orientation + "");

                    // Every row is added to both lists in the same step, which keeps the index
                    // pairing that selection, sharing and deleting rely on.
                    selectionStates.add("0");
                    photoList.add(hashMap);

                }   // end do
                while (cursor.moveToNext());

            }   // end if

        }   // end if

    }   // end readCursor

    // =================================== fixCurrentIndex ===================================

    void fixCurrentIndex() {
        int maxLoop = 10000;
        Boolean found = false;
        int searchPosition = 0;

        int totalCount = photoList.size();

        if (totalCount > 0) {
            // -1 marks a previously empty list. Once rows exist it starts from index 0.
            if (currentIndex == -1) {
                currentIndex = 0;
            }   // end if(=-1)
        }   // end if(>0)

        if (totalCount <= 0) {
            currentIndex = -1;
            currentPath = "";
        } else if (totalCount > currentIndex) {
            String path = photoList.get(currentIndex).get("data");
            // If the index still holds the same path, nothing changes. reloadPhotos relies on the
            // other case: it sets currentPath to "", both searches fail, and the index lands on 0
            // with currentPath set to the newest photo.
            if (!currentPath.equals(path)) {
                if (!found) {
                    // Search before
                    searchPosition = currentIndex - 1;
                    for (int i = 0; i < maxLoop; i++) {
                        if (searchPosition < 0) {
                            break;
                        } else {
                            path = photoList.get(searchPosition).get("data");
                            if (currentPath.equals(path)) {
                                found = true;
                                break;
                            }
                        }   // end if <0
                        searchPosition--;
                    }   // end for
                    if (found) {
                        currentIndex = searchPosition;
                    }   // end if
                }   // end if !found
                if (!found) {
                    // Search after
                    searchPosition = currentIndex + 1;
                    for (int i = 0; i < maxLoop; i++) {
                        if (searchPosition >= totalCount) {
                            break;
                        }   // end if >=totalCount
                        path = photoList.get(searchPosition).get("data");
                        if (currentPath.equals(path)) {
                            found = true;
                            break;
                        }   // end
                        searchPosition++;
                    }   // end for
                    if (found) {
                        currentIndex = searchPosition;
                    }   // end if
                }   // end if !found
                if (!found) {
                    currentIndex = 0;
                    currentPath = photoList.get(currentIndex).get("data");
                }   // end if !found
            }   // end if != currentPath
        } else if (totalCount <= currentIndex) {
            if (!found) {
                // Search before
                searchPosition = totalCount - 1;
                for (int i = 0; i < maxLoop; i++) {
                    if (searchPosition < 0) {
                        break;
                    } else {
                        String path = photoList.get(searchPosition).get("data");
                        if (currentPath.equals(path)) {
                            found = true;
                            break;
                        }
                    }   // end if <0
                    searchPosition--;
                }   // end for
            }   // end if !found
            if (found) {
                currentIndex = searchPosition;
            }   // end if found
            if (!found) {
                currentIndex = 0;
                currentPath = photoList.get(currentIndex).get("data");
            }   // end if
        } else {
            currentIndex = 0;
            currentPath = photoList.get(currentIndex).get("data");
        }   // end if totalCount

    }   // end fixCurrentIndex

    //=================================== editPhoto ===================================

    void editPhoto() {
        // Captures the photo being edited in photoId and photoPath. The pre-Android-7 return path
        // later moves this file, not the one shown at that time.
        photoId = photoList.get(currentIndex).get("id");
        photoPath = photoList.get(currentIndex).get("data");

        Intent intent;
        Uri uri;

        uriHelper.clearLists();
        // The editor receives a URI produced by the shared-file helper rather than a raw path. On
        // Android 7 and later, handleEditorReturn checks the copy behind it for changes.
        uri = uriHelper.shareFile(new File(photoPath));

        intent = new Intent();
        intent.setAction(Intent.ACTION_EDIT);

        intent.setDataAndType(uri, "image/jpeg");

        // If no installed app handles ACTION_EDIT for this URI, nothing happens and no launch time
        // is recorded.
        if (intent.resolveActivity(this.getPackageManager()) != null) {
            // success
            launchEditorTime = (System.currentTimeMillis() / 1000);
            saveEditorTime();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 105);
        }

    }   // end editPhoto

    // ---------------------------------- moveCurrentToFolder -------------------------

    void moveCurrentToFolder(String targetFolder) {

        String target;
        File source;
        File destination;

        target = targetFolder + "/" + FileUtil.getFileName(photoPath);
        target = FileUtil.getUniqueFilePath(target);

        source = new File(photoPath);
        destination = new File(target);
        try {
            FileUtil.copyFile(source, destination);
        } catch (IOException e) {
            e.printStackTrace();
            // The source stays when the copy failed.
            reloadPhotos();
            return;
        }   // end try

        // The media-store row is removed only if the file itself was deleted, which keeps the
        // store from losing a row for a file that still exists.
        if (new File(photoPath).delete()){
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID+"="+photoId, null);
        }   // end if

        // The old id will not come back, so its thumbnail is dropped from the grid's cache.
        gridFragment.thumbnailCache.remove(photoId);
        // The flag is set and the waiter started before the scan is requested, so a fast scan
        // callback cannot clear the flag before it is raised.
        mediaScanPending = true;
        waitForMediaScan();
        scanFiles(new String[] { target });

    }   // end moveCurrentToFolder

    // ------------------------------------ showEditReturnDialog -----------------------------------

    void showEditReturnDialog(String targetFolder, String editorFolder, ExternalEditInfo externalInfo) {
        final Dialog dialog = new Dialog(this);
        final String folder = targetFolder;
        final ExternalEditInfo info = externalInfo;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.photo_external_edit_return_dialog);
        dialog.setCancelable(false);

        TextView tv_description = dialog.findViewById(R.id.tv_desciption);
        Button btn_copy = dialog.findViewById(R.id.btn_copy);
        Button btn_move = dialog.findViewById(R.id.btn_move);
        Button btn_cancel = dialog.findViewById(R.id.btn_cancel);

        // Moving deletes from the editor's folder, so the move option is offered only when that
        // folder is writable.
        if (FileUtil.isWritable(editorFolder)) {
            tv_description.setText(this.getString(R.string.photo_editor_save_file_to) + " " + info.path + ".\n\n" + this.getString(R.string.do_you_want_to_copy_move));
        }else {
            tv_description.setText(this.getString(R.string.photo_editor_save_file_to) + " " + info.path + ".\n\n" + this.getString(R.string.do_you_want_to_copy));
            btn_move.setVisibility(View.GONE);
        }   // end if

        // ======================================================
        // Copy
        // ======================================================

        btn_copy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String fileName;
                String destPath;
                File source;
                File destination;

                fileName = FileUtil.getFileName(info.path);
                // getUniqueFilePath is applied to the destination name so the copy gets its own path.
                destPath = FileUtil.getUniqueFilePath(folder + "/" + fileName);

                source = new File(info.path);
                destination = new File(destPath);
                try {
                    FileUtil.copyFile(source, destination);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a failed copy the toast is shown, and the scan and wait still run, which
                    // ends in a reload.
                    Toast.makeText(PhotoViewerActivity.this, R.string.photo_copy_failed, Toast.LENGTH_LONG).show();
                }   // end try

                mediaScanPending = true;
                waitForMediaScan();
                scanFiles(new String[] { destPath });
                dialog.dismiss();

            }   // end onClick
        });

        // ======================================================
        // Move
        // ======================================================

        btn_move.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String fileName;
                String destPath;
                File source;
                File destination;

                fileName = FileUtil.getFileName(info.path);
                destPath = FileUtil.getUniqueFilePath(folder + "/" + fileName);

                source = new File(info.path);
                destination = new File(destPath);

                FileUtil.moveFile(source, destination);
                // After the move, the editor file's old media-store row is removed by its id, and
                // the scan adds the new path.
                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + info.id, null);

                mediaScanPending = true;
                waitForMediaScan();
                scanFiles(new String[] { destPath });
                dialog.dismiss();

            }   // end onClick
        });

        // ======================================================
        // Cancel
        // ======================================================

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reloadPhotos();
                dialog.dismiss();
            }
        });

        dialog.show();

    }   // end showEditReturnDialog

    // -------------------------------- moveFileToFolder ----------------------------------------

    void moveFileToFolder(String folder, String filePath) {
        String target;
        File source;
        File destination;

        target = folder + "/" + FileUtil.getFileName(filePath);
        target = FileUtil.getUniqueFilePath(target);

        source = new File(filePath);
        destination = new File(target);

        FileUtil.moveFile(source, destination);

        mediaScanPending = true;
        waitForMediaScan();
        scanFiles(new String[] { target });

    }   // end moveFileToFolder

    // --------------------------- handleEditorReturn ---------------------------------------

    void handleEditorReturn() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //>= Android 7.0

            Long picTime = uriHelper.getLastModified()/1000;

            // If the shared copy handed to the editor changed after launch, the editor saved into
            // it, so that copy is moved into this folder.
            if(picTime > launchEditorTime) {
                moveFileToFolder(this.folderPath, uriHelper.getLastCopyPath());
            }else {

                ExternalEditInfo external = new ExternalEditInfo();
                ExternalEditHelper.loadLastEdited(this, external);

                if (external.found) {

                    String lastFolder = FileUtil.getParentPath(external.path);
                    String currentFolder = this.folderPath;

                    // Otherwise the newest media-store edit is checked; if it predates the launch,
                    // the editor saved nothing new.
                    if (launchEditorTime >= external.dateModified) {
                        reloadPhotos();
                    }else {
                        showEditReturnDialog(currentFolder, lastFolder, external);
                    }   // launchEditorTime >= external.dateModified
                }else {
                    // default action
                    reloadPhotos();
                }   // end if external found
            }   // end if - picTime > launchEditorTime

        }else {

            //< Android 7.0

            ExternalEditInfo external = new ExternalEditInfo();

            ExternalEditHelper.loadLastEdited(this, external);

            if (external.found) {
                String lastFolder = FileUtil.getParentPath(external.path);
                String currentFolder = this.folderPath;

                // Before Android 7, an edit saved in this same folder is handled by
                // moveCurrentToFolder, which gives the edited file a new path and media-store id.
                // An edit saved elsewhere goes through the same time check as above.
                if (lastFolder.equals(currentFolder)) {

                    if (!editSaved) {
                        // user cancel
                        reloadPhotos();
                    }else {
                        // user save
                        moveCurrentToFolder(currentFolder);
                    }   // end if

                }else {

                    if (launchEditorTime >= external.dateModified) {
                        reloadPhotos();
                    }else {
                        showEditReturnDialog(currentFolder, lastFolder, external);
                    }   // end if

                }   // end if
            }else {
                // default action
                reloadPhotos();
            }   // end if external found
        }   // end if

    }   // end handleEditorReturn

    //===================================== reloadPhotos ============================

    void reloadPhotos() {
        // Resetting currentPath to "" makes fixCurrentIndex land on index 0, so a reload after an
        // edit or move shows the newest photo.
        currentIndex = 0;
        currentPath = "";
        loadPhotos();
        // The spinner is hidden even when loadPhotos has just shown it for a retry, so a delayed
        // retry runs without the spinner until it reschedules.
        progressBar.setVisibility(View.GONE);
    }   // end reloadPhotos

    // =======================waitForMediaScan==========================================

    void waitForMediaScan() {
        progressBar.setVisibility(View.VISIBLE);
        WaitForScanTask waitTask = new WaitForScanTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The thread-pool executor lets the waiter run alongside other AsyncTasks instead of
            // queuing behind them.
            waitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
            waitTask.execute();
        }   // end if
    }   // end waitForMediaScan

    // =====================================scanFiles====================================

    private void scanFiles(String[] paths) {
        MediaScannerConnection.scanFile(this,
                paths, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        // Any completed path clears the flag. Every caller scans a single path, so
                        // the first callback ends the wait.
                        mediaScanPending = false;
                    }
                });
    }   // end scanFiles

    //=================================== shareSelected ===================================

    public void shareSelected() {

        // Shares by content URIs from the shared-file helper with read permission granted. Request
        // 104 makes onActivityResult clear the shared copies afterwards.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
        shareIntent.setType("image/jpeg");
        ArrayList<Uri> files = new ArrayList<>();

        // Outside selection mode only the current photo is shared.
        if (!selectionMode) {
            File file = new File(photoList.get(currentIndex).get("data"));
            uriHelper.clearLists();
            files.add(uriHelper.shareFile(file));
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(shareIntent, 104);
        }else {
            int selectCount = 0;
            for (int i=0; i<photoList.size(); i++) {
                if (selectionStates.get(i)!="0") {
                    selectCount++;
                }   // end if
            }   // end for
            // More than 20 selected photos shows an alert instead of sharing, matching the share
            // button being hidden above 20 in updateSelectionUi.
            if (selectCount>20) {
                // show alert
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(this.getString(R.string.SharePhotoExceedMaxFilesNuma)).setCancelable(false).setNegativeButton(this.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }   // end onClick(OK)
                });   // end setNegativeButton
                AlertDialog alert = builder.create();
                alert.show();
            }else {
                for (int j=0; j<photoList.size(); j++) {
                    if (selectionStates.get(j)!="0") {
                        File file = new File(photoList.get(j).get("data"));
                        uriHelper.clearLists();
                        files.add(uriHelper.shareFile(file));
                    }   // end if
                }   // end for
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(shareIntent, 104);
            }   // end if
        }   // end if

    }   // end shareSelected

    //======================================deleteSelected==========================

    public void deleteSelected() {

        int deleteCount;
        // Outside selection mode the delete acts on exactly one photo, the current one.
        if (!selectionMode) {
            deleteCount = 1;
        }else {
            deleteCount = 0;
            for (int i=0; i<photoList.size(); i++) {
                if (selectionStates.get(i)!="0") {
                    deleteCount++;
                }   // end if
            }   // end for
        }   // end if

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String prefix = this.getString(R.string.deletefile_prefix);
        String yes = this.getString(R.string.YES);

        String message;
        // A count of 1 uses the singular message ending, and any other count the plural one.
        if (deleteCount==1) {
            // single file
            String endN1 = this.getString(R.string.deletefile_end1);
            message = prefix + " " + String.valueOf(deleteCount) + " " + endN1;
        }else {
            // multi files
            String endN = this.getString(R.string.deletefile_endN);
            message = prefix + " " + String.valueOf(deleteCount) + " " + endN;
        }   // end if

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (!selectionMode){
                            // Delete one file
                            String path = photoList.get(currentIndex).get("data");
                            // The media-store row is removed only when the file itself was
                            // deleted. The list is then reloaded after 10 ms through the message
                            // handler.
                            if (new File(path).delete()) {
                                getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "=" + photoList.get(currentIndex).get("id"), null);
                            }   // end if
                            selectionMode = false;
                            sendLoadDelayed(10);
                        }else {
                            // Delete multi files
                            startMultiDelete();
                        }   // end if

                    }   //end delete OnClickListener
                })
                .setNegativeButton(PhotoViewerActivity.this.getString(R.string.NO), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }   // end no OnClickListener
                });

        AlertDialog alert = builder.create();
        alert.show();

    }   // end deleteSelected

    //=================================== startMultiDelete =========================================

    @SuppressLint("NewApi")
    public void startMultiDelete() {
        // Marks a background action so the next onResume skips its own reload and onPause keeps
        // selection mode. The task is given this activity and mode 0 and run on the thread pool
        // where available.
        actionInProgress = true;
        DeleteTask deleteTask = new DeleteTask();
        deleteTask.setActivity(this);
        deleteTask.setMode( 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }else {
            deleteTask.execute(new Void[0]);
        }   // end if
    }   // end startMultiDelete

}
