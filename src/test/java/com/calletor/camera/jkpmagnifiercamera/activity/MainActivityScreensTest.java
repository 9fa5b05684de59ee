/*
 * Drives the option menu of MainActivity the way a user does and checks each screen or dialog it
 * leads to. Every test starts from a freshly set up main screen built by start. The static helpers
 * menu, installStore and click are shared with the other test classes. Results coming back from
 * child screens are fed to the main screen through receiveResult or onActivityResult, so the test
 * exercises the main screen's handling of each result code. Several tests destroy the activity and
 * build a new one to show that settings survive a relaunch.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.FileObserver;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.calletor.camera.jkpmagnifiercamera.R;
import com.calletor.camera.jkpmagnifiercamera.TestHost;
import com.calletor.camera.jkpmagnifiercamera.util.ColorMatrixUtils;
import com.calletor.camera.jkpmagnifiercamera.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;

/** The option menu's screens and dialogs, each opened from the main screen as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityScreensTest {
    /**
     * Kept so a test can take the running activity through pause, stop and destroy before
     * relaunching.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void start() {
        TestHost.setUp();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Opens the option menu and picks the item, as a tap on it does. */
    static void menu(MainActivity main, int itemId) {
        // The popup is created by the click, so it is fetched afterwards as the most recent one.
        main.findViewById(R.id.btn_option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the item listener directly with the menu's own item; an itemId that is absent from
        // the menu passes null to the listener.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** A store app that answers market:// links. */
    static void installStore(Context context) {
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        // The activity is added only if absent, so calling this twice does not register it twice.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(store);
        // After this an ACTION_VIEW intent with a market: URI resolves to an activity, which
        // changes which link the app starts.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    static void click(ListView list, String row) {
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by equals against the adapter item, so the adapter must hold plain
            // strings, such as folder names or "..".
            if (row.equals(list.getItemAtPosition(i))) {
                // A null view is enough here because only the position and id reach the item click
                // listener.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A missing row fails the test at once instead of silently doing nothing.
        throw new AssertionError("no row " + row);
    }

    @Test
    public void folderPathPicksTheSaveFolder() {
        File saveFolder = new File(main.folderStore.getSaveFolderPath());
        File chosen = new File(saveFolder, "chosen");
        // The folder is created before the picker opens so that its listing includes it.
        chosen.mkdirs();

        menu(main, R.id.menu_folder_path);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // 104 is the request code the main screen uses for the folder picker; the later
        // onActivityResult calls reuse it.
        assertEquals(104, request.requestCode);
        FolderSelectActivity picker = Robolectric.buildActivity(FolderSelectActivity.class, request.intent).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.lv_folder_list);
        // up one level and back in, then into the new folder
        click(list, "..");
        assertEquals(saveFolder.getParent(), ((TextView) picker.findViewById(R.id.tv_folder_path)).getText().toString());
        click(list, saveFolder.getName());
        click(list, "chosen");
        picker.findViewById(R.id.btn_folder_choose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The main screen only takes the new path once this result arrives, since the picker
        // itself does not change folderStore.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(chosen.getAbsolutePath(), main.folderStore.getSaveFolderPath());

        // Without write permission the picker sends the main screen back to ask for it.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission denied, the picker finishes at once with RESULT_CANCELED instead of
        // listing folders.
        picker = Robolectric.buildActivity(FolderSelectActivity.class, request.intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, shadowOf(picker).getResultIntent());
        // The canceled result makes the main screen ask for WRITE_EXTERNAL_STORAGE again.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void missingSaveFolderFallsBackToADefault() throws Exception {
        // The folder is never created at this point, so the first result names a path that does
        // not exist.
        File gone = new File(FileUtil.getNewSaveFolderPath(), "gone");
        Intent result = new Intent().putExtra("folder_path", gone.getAbsolutePath());

        // a chosen folder that does not exist: the new default, while the old one is empty
        main.onActivityResult(104, Activity.RESULT_OK, result);
        // The setting stores a symbolic value, "default_new", rather than a path, and the alert
        // names the missing folder.
        assertEquals("default_new", main.settings.saveFolderPath);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(gone.getPath()));

        // a chosen folder deleted while the app runs: the old default, once that holds photos
        assertTrue(gone.mkdirs());
        main.onActivityResult(104, Activity.RESULT_OK, result);
        // Once the folder exists the same result is accepted as the save folder.
        assertEquals(gone.getAbsolutePath(), main.folderStore.getSaveFolderPath());
        // An empty file in the old default folder is enough to make it count as holding photos.
        new File(FileUtil.getOldSaveFolderPath(), "old.jpg").createNewFile();
        assertTrue(gone.delete());
        Field observer = MainActivity.class.getDeclaredField("fileObserver");
        observer.setAccessible(true);
        ((FileObserver) observer.get(main)).onEvent(FileObserver.DELETE_SELF, null);
        // Because the old folder now holds a photo, the fallback is "default_old" instead of
        // "default_new".
        assertEquals("default_old", main.settings.saveFolderPath);
        assertEquals(FileUtil.getOldSaveFolderPath(), main.folderStore.getSaveFolderPath());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(gone.getPath()));
    }

    static float[] hue(int style) {
        ColorMatrix matrix = new ColorMatrix();
        // Styles are 22.5 degrees apart, so the 16 styles span 360 degrees; style 5 gives a
        // rotation of 112.5 degrees.
        ColorMatrixUtils.setHueRotation(matrix, style * 22.5f);
        return matrix.getArray();
    }

    static float[] tint(View view) {
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) view.getBackground().getCurrent().getColorFilter()).getColorMatrix(matrix);
        return matrix.getArray();
    }

    @Test
    public void colourStyleTintsTheControlsAndIsKept() {
        menu(main, R.id.menu_color_style);
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gv_color_style);
        // 16 swatches match the 16 hue steps that hue computes.
        assertEquals(16, grid.getAdapter().getCount());
        // Passing the position as both position and id covers listeners that read either one.
        grid.performItemClick(null, 5, 5);

        assertEquals(5, main.settings.colorStyle);
        // The tint is compared within 1e-5 because the matrices come from float trigonometry.
        assertArrayEquals(hue(5), tint(main.findViewById(R.id.btn_option)), 1e-5f);
        // the swatch of the style in use is marked, no other
        int marked = ((ColorDrawable) grid.getAdapter().getView(5, null, grid).getBackground()).getColor();
        int other = ((ColorDrawable) grid.getAdapter().getView(4, null, grid).getBackground()).getColor();
        // Only the selected swatch gets a different background colour, which is how the style in
        // use is marked.
        assertTrue(marked != other);

        // The full teardown lets the new activity read the colour style from storage instead of
        // from the old instance.
        controller.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(5, main.settings.colorStyle);
        // A different button is checked after the relaunch, showing the tint reaches more than the
        // option button.
        assertArrayEquals(hue(5), tint(main.findViewById(R.id.btn_torch)), 1e-5f);
    }

    @Test
    public void launchCountAndAdCountersAreKeptAcrossLaunches() {
        // The first launch after setUp counts as 1, and each relaunch adds one.
        assertEquals(1, main.settings.appUsedCount);
        main.settings.adRsmBtnClickCnt = 2;
        main.settings.adRsmBtnClickTotCnt = 7;
        // Destroying the activity is what stores the counters, so the values set above must
        // survive into the new instance.
        controller.pause().stop().destroy();

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, main.settings.appUsedCount);
        assertEquals(2, main.settings.adRsmBtnClickCnt);
        assertEquals(7, main.settings.adRsmBtnClickTotCnt);
    }

    @Test
    public void myAppsOpenTheStorePage() {
        menu(main, R.id.menu_my_app_category);
        PromoteActivity promote = Robolectric.buildActivity(PromoteActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ExpandableListView list = (ExpandableListView) promote.findViewById(R.id.explv_promote_listview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Four app groups are listed; only the first starts expanded.
        assertEquals(4, adapter.getGroupCount());
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));
        View child = adapter.getChildView(0, 0, false, null, list);
        // The first child of the first group is the app named by R.string.api_mirror_camera.
        assertEquals(promote.getString(R.string.api_mirror_camera),
                ((TextView) child.findViewById(R.id.tv_promote_title)).getText().toString());

        // flat position 1 is the first group's first app: the web page without a store app
        list.performItemClick(child, 1, 0);
        // With no activity for market: links, the app falls back to the web page of the store
        // listing.
        assertEquals("https://play.google.com/store/apps/details?id=com.calletor.camera.jkpmirrorcamera",
                shadowOf(promote).getNextStartedActivity().getDataString());
        installStore(promote);
        // The same click now starts the market: link, because installStore made it resolvable.
        list.performItemClick(child, 1, 0);
        assertEquals("market://details?id=com.calletor.camera.jkpmirrorcamera",
                shadowOf(promote).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutShowsItsDialog() {
        menu(main, R.id.menu_about);
        // Only checks that some dialog is showing, not its content.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
