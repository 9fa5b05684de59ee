/*
 * Tests PhotoViewerActivity through Robolectric against real JPEG files written into the save
 * folder from FileUtil. Each test opens the viewer with an intent carrying folder_path, or taps
 * MainActivity's thumbnail. It then drives views and checks photoList, the pager, the grid
 * fragment, the selection states, the started intents and the files on disk. Helpers reach the
 * internals: the grid fragment by id, the current page through the pager adapter, and names from
 * the photoList maps. Deleting and reloading run on other threads, so waitFor polls while idling
 * the main looper. controller keeps the latest opened viewer so tests can step it through pause,
 * stop, restart and resume.
 */
package com.calletor.camera.jkpmagnifiercamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.calletor.camera.jkpmagnifiercamera.activity.MainActivity;
import com.calletor.camera.jkpmagnifiercamera.activity.PhotoViewerActivity;
import com.calletor.camera.jkpmagnifiercamera.fragment.PhotoGridFragment;
import com.calletor.camera.jkpmagnifiercamera.fragment.PhotoPageFragment;
import com.calletor.camera.jkpmagnifiercamera.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The photo viewer's jobs, from the main screen's thumbnail or started as the main screen does. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerActivityTest {

    /**
     * Set in setUp; photo writes files here and open passes it as folder_path.
     */
    String folder;
    /**
     * Replaced by each open call, so lifecycle steps always act on the most recently opened
     * viewer.
     */
    ActivityController<PhotoViewerActivity> controller;

    @Before
    public void setUp() {
        TestHost.setUp();
        folder = FileUtil.getNewSaveFolderPath();
        // The folder must exist before photo writes into it, which happens before any activity
        // runs.
        new File(folder).mkdirs();
    }

    /** A real JPEG in the save folder, modified minute minutes into 2020: a later minute is newer. */
    String photo(String name, int minute) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40x30 bitmap compressed to JPEG, so the viewer can decode the file as an image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The modification time alone decides order. For example, files written as a, c, b at
        // minutes 1, 3, 2 list as c, b, a.
        file.setLastModified(1577836800000L + minute * 60000L);
        return file.getAbsolutePath();
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs main-looper work until done holds: some work runs on threads of its own. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 800 rounds of 10 ms, about 8 seconds. The sleep lets background threads progress,
        // and idle runs the results they post to the main looper.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
        // Fails the test if done still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }

    PhotoViewerActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewerActivity.class)
                .putExtra("folder_path", folder);
        // setup runs create, start and resume. The following idle lets loading work posted during
        // those steps finish.
        controller = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup();
        idle(300);
        return controller.get();
    }

    static PhotoGridFragment grid(PhotoViewerActivity a) {
        return (PhotoGridFragment) a.getSupportFragmentManager().findFragmentById(R.id.recyclerview_fake);
    }

    /** The grid cell at position, once the grid has laid out. */
    static View cell(PhotoViewerActivity a, int position) {
        idle(50);
        // findViewHolderForAdapterPosition gives null for a position that has not been laid out,
        // so the idle must come first.
        return grid(a).recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Presses edit with an editor installed; returns the editor's start. */
    static IntentForResult edit(PhotoViewerActivity a) throws Exception {
        ComponentName editor = new ComponentName("com.example.editor", "com.example.editor.Edit");
        IntentFilter filter = new IntentFilter(Intent.ACTION_EDIT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/jpeg");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(editor);
        // An activity that accepts ACTION_EDIT for image/jpeg in the default category, so the
        // viewer finds an editor to start.
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(editor, filter);
        a.findViewById(R.id.btn_edit).performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    static PhotoPageFragment page(PhotoViewerActivity a) {
        // For a position whose fragment already exists, instantiateItem returns that fragment, so
        // this reads the page currently shown.
        return (PhotoPageFragment) ((android.support.v4.app.FragmentStatePagerAdapter) a.pagerAdapter)
                .instantiateItem(a.viewPager, a.viewPager.getCurrentItem());
    }

    static String[] names(PhotoViewerActivity a) {
        String[] names = new String[a.photoList.size()];
        for (int i = 0; i < names.length; i++) {
            // Reads the display_name entry of each photoList map, in list order.
            names[i] = a.photoList.get(i).get("display_name");
        }
        return names;
    }

    static String selectAllText(PhotoViewerActivity a) {
        return ((CheckBox) a.findViewById(R.id.cb_toggle_select_all)).getText().toString();
    }

    static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Starts the main screen after a photo exists and taps its thumbnail. */
    IntentForResult openFromMain(ActivityController<MainActivity> main) throws IOException {
        // The photo exists before setup, so the main screen has a thumbnail to tap.
        photo("a.jpg", 1);
        main.setup();
        idle(300);
        main.get().findViewById(R.id.layout_botbar_camera_photo).performClick();
        return shadowOf(main.get()).getNextStartedActivityForResult();
    }

    /** The main screen's thumbnail opens the viewer on the save folder. */
    @Test
    public void thumbnailOpensViewerOnSaveFolder() throws IOException {
        // A fresh controller; openFromMain runs its setup itself.
        IntentForResult started = openFromMain(Robolectric.buildActivity(MainActivity.class));
        assertEquals(PhotoViewerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The thumbnail starts the viewer for a result with request code 106.
        assertEquals(106, started.requestCode);
        assertEquals(folder, started.intent.getStringExtra("folder_path"));
    }

    /** Newest first in pager and grid, in step; rows 1/2/3 kept; a page tap toggles the bars. */
    @Test
    public void browsesNewestFirstCyclesRowsAndTogglesBars() throws IOException {
        photo("a.jpg", 1);
        photo("c.jpg", 3);
        photo("b.jpg", 2);
        PhotoViewerActivity a = open();
        assertArrayEquals(new String[]{"c.jpg", "b.jpg", "a.jpg"}, names(a));
        assertEquals(3, a.pagerAdapter.getCount());
        assertEquals(3, grid(a).adapter.getItemCount());
        // The first page (c.jpg, the newest) has its image loaded once open returns.
        assertTrue(page(a).imageLoaded);

        // Tapping grid cell 2 moves the pager to the same position, keeping pager and grid in
        // step.
        cell(a, 2).performClick();
        idle(100);
        assertEquals(2, a.viewPager.getCurrentItem());
        assertTrue(a.currentPath.endsWith("/a.jpg"));
        assertTrue(page(a).imageLoaded);
        a.viewPager.setCurrentItem(1);
        idle(100);
        // The cell of the current pager item carries the highlight background.
        assertEquals(0xFFFFA000, ((ColorDrawable) cell(a, 1).getBackground()).getColor());

        GridLayoutManager layout = (GridLayoutManager) grid(a).recyclerView.getLayoutManager();
        int[] rows = new int[4];
        for (int i = 0; i < 4; i++) {
            a.findViewById(R.id.btn_number_row).performClick();
            rows[i] = layout.getSpanCount();
        }
        // Starting from 1, each press of the row button advances the span count through 2, 3, 1,
        // 2.
        assertArrayEquals(new int[]{2, 3, 1, 2}, rows);
        controller.pause().stop().destroy();
        a = open();
        // A new viewer opens with the last chosen count of 2, so the choice outlives the activity.
        assertEquals(2, ((GridLayoutManager) grid(a).recyclerView.getLayoutManager()).getSpanCount());

        page(a).imageView.performClick();
        // A tap on the page image hides the bars; the one-second idle lets the change complete.
        idle(1000);
        assertFalse(a.barsVisible);
        assertEquals(View.GONE, visibility(a, R.id.layout_top_bar));
        assertEquals(View.GONE, visibility(a, R.id.recycleview_container));
        page(a).imageView.performClick();
        idle(1000);
        assertEquals(View.VISIBLE, visibility(a, R.id.layout_top_bar));

        for (File file : new File(folder).listFiles()) {
            file.delete();
        }
        a = open();
        // With an empty folder the viewer shows the PhotoNotFound toast and finishes.
        assertEquals(a.getString(R.string.PhotoNotFound), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    /** A long press selects, taps toggle, select-all marks all with its count; back leaves. */
    @Test
    public void selectsByLongPressAndSelectAll() throws IOException {
        photo("a.jpg", 1);
        photo("b.jpeg", 2);
        photo("c.jpg", 3);
        PhotoViewerActivity a = open();
        // A long press enters selection mode and selects that cell, so the counter reads 1/3 and
        // edit is hidden.
        assertTrue(cell(a, 1).performLongClick());
        assertTrue(a.selectionMode);
        assertEquals("1/3", selectAllText(a));
        assertEquals(View.GONE, visibility(a, R.id.btn_edit));
        cell(a, 0).performClick();
        cell(a, 1).performClick();
        // The tap selects cell 0 and the second tap clears cell 1, giving [1, 0, 0].
        assertEquals("[1, 0, 0]", a.selectionStates.toString());

        a.findViewById(R.id.cb_toggle_select_all).performClick();
        // a name not ending in jpg is marked "-2", which counts as selected
        assertEquals("[1, -2, 1]", a.selectionStates.toString());
        assertEquals("3/3", selectAllText(a));
        assertTrue(((CheckBox) a.findViewById(R.id.cb_toggle_select_all)).isChecked());

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(a.selectionMode);
        // Back as a down and up pair leaves selection mode without finishing the viewer.
        assertFalse(a.isFinishing());
        assertEquals(View.GONE, visibility(a, R.id.cb_toggle_select_all));
        assertEquals(View.VISIBLE, visibility(a, R.id.btn_edit));
    }

    /** Share the current photo, then the selected ones, as copies in the shared folder. */
    @Test
    public void sharesCurrentAndSelectedCopies() throws IOException {
        photo("a.jpg", 1);
        photo("b.jpg", 2);
        PhotoViewerActivity a = open();
        // Shared copies are written under the app's external files directory and offered to the
        // receiver from there.
        File shared = new File(a.getExternalFilesDir(null), "shared");

        // With nothing selected, share sends only the current photo, b.jpg, the newest.
        a.findViewById(R.id.btn_share).performClick();
        IntentForResult sent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.intent.getAction());
        assertEquals(104, sent.requestCode);
        ArrayList<Uri> uris = sent.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URI names the copy in the shared folder through the app's file provider, not the
        // original file.
        assertEquals("content://com.calletor.camera.jkpmagnifiercamera.myfileprovider/shared/b.jpg",
                uris.get(0).toString());
        assertTrue(new File(shared, "b.jpg").exists());
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, null);
        // Returning from the share removes every copy in the shared folder.
        assertEquals(0, shared.listFiles().length);

        cell(a, 0).performLongClick();
        // The long press selects cell 0 and the tap selects cell 1, so two copies are made and
        // sent.
        cell(a, 1).performClick();
        a.findViewById(R.id.btn_share).performClick();
        uris = shadowOf(a).getNextStartedActivityForResult().intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals(2, shared.listFiles().length);
    }

    /** Rule: 1 to 20 selected photos are shared; with 21 the share button hides and an alert refuses. */
    @Test
    public void sharesAtMostTwentySelected() throws IOException {
        for (int i = 0; i < 21; i++) {
            // Minutes 0 to 20 give 21 distinct ages, so their order is fixed.
            photo("p" + i + ".jpg", i);
        }
        PhotoViewerActivity a = open();
        cell(a, 0).performLongClick();
        a.findViewById(R.id.cb_toggle_select_all).performClick();
        assertEquals("21/21", selectAllText(a));
        assertEquals(View.GONE, visibility(a, R.id.btn_share));
        // shareSelected is called directly because the button is hidden. It only shows the alert
        // and starts nothing.
        a.shareSelected();
        assertEquals(a.getString(R.string.SharePhotoExceedMaxFilesNuma),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Clearing one cell leaves 20 selected, which brings the button back and shares all 20.
        cell(a, 0).performClick();
        assertEquals(View.VISIBLE, visibility(a, R.id.btn_share));
        a.findViewById(R.id.btn_share).performClick();
        ArrayList<Uri> uris = shadowOf(a).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(20, uris.size());
    }

    /** Delete asks first; NO keeps, YES deletes the current, then the selected photos. */
    @Test
    public void deletesCurrentAndSelectedAfterYes() throws Exception {
        String a1 = photo("a.jpg", 1);
        String b = photo("b.jpg", 2);
        String c = photo("c.jpg", 3);
        String d = photo("d.jpg", 4);
        PhotoViewerActivity a = open();

        a.findViewById(R.id.btn_delete).performClick();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // d.jpg, the newest, is current. NO keeps it, YES removes it and the list closes up to c,
        // b, a.
        assertEquals("Delete 1 photo?", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(new File(d).exists());

        a.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertFalse(new File(d).exists());
        assertArrayEquals(new String[]{"c.jpg", "b.jpg", "a.jpg"}, names(a));

        cell(a, 0).performLongClick();
        // The long press selects c (cell 0) and the tap selects a (cell 2). The deletion finishes
        // off the main looper, so waitFor is needed.
        cell(a, 2).performClick();
        a.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final PhotoViewerActivity viewer = a;
        waitFor(() -> viewer.photoList.size() == 1);
        assertFalse(new File(c).exists() || new File(a1).exists());
        assertTrue(new File(b).exists());
        // After a selected delete the viewer leaves selection mode and shows edit again.
        assertFalse(a.selectionMode);
        assertEquals(View.VISIBLE, visibility(a, R.id.btn_edit));
        // The next return lists a photo taken meanwhile.
        photo("e.jpg", 5);
        // Pausing and resuming reloads the folder, which now holds b and e.
        controller.pause().resume();
        waitFor(() -> viewer.photoList.size() == 2);
    }

    /** The current photo goes to an installed editor; its newer copy moves into the folder. */
    @Test
    public void editedCopyMovesIntoFolder() throws Exception {
        photo("a.jpg", 1);
        photo("b.jpg", 2);
        PhotoViewerActivity a = open();

        IntentForResult edit = edit(a);
        assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
        assertEquals(105, edit.requestCode);
        File copy = new File(new File(a.getExternalFilesDir(null), "shared"), "b.jpg");
        // The copy made for the editor is dated a minute ahead, so it counts as newer than the
        // launch and is taken as the edited result.
        assertTrue(copy.setLastModified(System.currentTimeMillis() + 60000));

        // The viewer is stopped before the result arrives and restarted after, as when returning
        // from another app.
        controller.pause().stop();
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, null);
        controller.restart().resume();
        assertFalse(copy.exists());
        // b.jpg already exists, so the moved copy lands as b-1.jpg and lists first because it is
        // newest.
        assertTrue(new File(folder, "b-1.jpg").exists());
        final PhotoViewerActivity viewer = a;
        waitFor(() -> viewer.photoList.size() == 3);
        assertEquals("b-1.jpg", names(a)[0]);
    }

    /** An edit the editor saved elsewhere, newer than the launch, is offered for copying. */
    @Test
    public void editSavedElsewhereIsCopiedFromTheDialog() throws Exception {
        photo("a.jpg", 1);
        PhotoViewerActivity a = open();
        IntentForResult edit = edit(a);
        // An edited file outside the save folder, dated after the launch, so the viewer finds it
        // on return.
        File edited = new File(Environment.getExternalStorageDirectory(), "Editor/a_edit.jpg");
        edited.getParentFile().mkdirs();
        new File(photo("a_edit.jpg", 2)).renameTo(edited);
        edited.setLastModified(System.currentTimeMillis() + 60000);

        controller.pause().stop();
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, null);
        controller.restart().resume();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog offers move as well as copy. Copy keeps the source and adds a_edit.jpg to the
        // folder.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_move).getVisibility());
        dialog.findViewById(R.id.btn_copy).performClick();
        assertTrue(edited.exists());
        assertTrue(new File(folder, "a_edit.jpg").exists());
        final PhotoViewerActivity viewer = a;
        waitFor(() -> viewer.photoList.size() == 2);
    }

    /** Without storage permission the viewer leaves and the main screen asks again. */
    @Test
    public void permissionDenialFinishesViewerAndMainAsksAgain() throws IOException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        IntentForResult started = openFromMain(main);
        // The permission is denied only after the main screen has started, so only the viewer
        // meets the denial.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        PhotoViewerActivity viewer = Robolectric.buildActivity(PhotoViewerActivity.class, started.intent).setup().get();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
        // Passing the viewer's cancel back to the main screen makes it request
        // WRITE_EXTERNAL_STORAGE again.
        shadowOf(main.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(viewer).getResultIntent());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main.get()).getLastRequestedPermission().requestedPermissions);
    }
}
