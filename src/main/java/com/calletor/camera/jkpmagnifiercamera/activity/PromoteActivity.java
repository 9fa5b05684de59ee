/*
 * Shows a fixed catalog of apps as an expandable list in four category groups and opens the store
 * page of whichever entry is tapped. populateList fills groupTitles and childItems, then hands the
 * same two structures to PromoteAdapter and to the child click listener, so both read one shared
 * model. Group positions index groupTitles, and each title string is the key for that group's
 * children in childItems. Everything is built once from onCreate, after the layout is inflated.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.calletor.camera.jkpmagnifiercamera.R;
import com.calletor.camera.jkpmagnifiercamera.promote.PromoteAdapter;
import com.calletor.camera.jkpmagnifiercamera.promote.PromoteItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PromoteActivity extends Activity {

    /**
     * Created only after both groupTitles and childItems are complete, so the adapter never sees a
     * partial model.
     */
    PromoteAdapter adapter = null;

    ExpandableListView promoteList = null;
    List<String> groupTitles = null;
    /**
     * Keyed by the localized category title rather than by position; two titles resolving to the
     * same text would share a key, and the later put would replace the earlier list.
     */
    HashMap<String, List<PromoteItem>> childItems = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promote);

        // Must follow setContentView, since populateList looks up the list view in that layout.
        populateList();
    }

    void populateList() {
        promoteList = findViewById(R.id.explv_promote_listview);
        groupTitles = new ArrayList<String>();
        childItems = new HashMap<String, List<PromoteItem>>();

        // The order of these adds fixes the group positions 0 to 3, which the puts below and the
        // click lookup both rely on.
        groupTitles.add(getString(R.string.my_app_catagory_camera));
        groupTitles.add(getString(R.string.my_app_catagory_gadget));
        groupTitles.add(getString(R.string.my_app_catagory_travel_map_photo));
        groupTitles.add(getString(R.string.my_app_catagory_time_manage));

        List<PromoteItem> children0 = new ArrayList<PromoteItem>();
        // Each entry gets a fresh PromoteItem before its setters run; reusing the variable without
        // new would add one object three times, all holding the last values.
        PromoteItem cameraItem = new PromoteItem();
        cameraItem.setTitle(this.getString(R.string.api_mirror_camera));
        cameraItem.setIconResId(R.drawable.api_mirror_camera_64);
        cameraItem.setPackageName("com.calletor.camera.jkpmirrorcamera");
        children0.add(cameraItem);

        cameraItem = new PromoteItem();
        cameraItem.setTitle(this.getString(R.string.api_magnifier_camera));
        cameraItem.setIconResId(R.drawable.api_magnifier_camera_64);
        cameraItem.setPackageName("com.calletor.camera.jkpmagnifiercamera");
        children0.add(cameraItem);

        cameraItem = new PromoteItem();
        cameraItem.setTitle(this.getString(R.string.api_gps_map_camera));
        cameraItem.setIconResId(R.drawable.api_gps_map_camera_64);
        cameraItem.setPackageName("com.calletor.gpsmapcamera");
        children0.add(cameraItem);

        List<PromoteItem> children1 = new ArrayList<PromoteItem>();
        PromoteItem gadgetItem = new PromoteItem();
        gadgetItem.setTitle(this.getString(R.string.api_night_flash));
        gadgetItem.setIconResId(R.drawable.api_night_flash_64);
        gadgetItem.setPackageName("com.calletor.nightflash");
        children1.add(gadgetItem);

        gadgetItem = new PromoteItem();
        gadgetItem.setTitle(this.getString(R.string.api_screen_light));
        gadgetItem.setIconResId(R.drawable.api_screen_light_64);
        gadgetItem.setPackageName("com.calletor.screen.jkpscreenlight");
        children1.add(gadgetItem);

        gadgetItem = new PromoteItem();
        gadgetItem.setTitle(this.getString(R.string.api_meter_toolbox));
        gadgetItem.setIconResId(R.drawable.api_meter_toolbox_64);
        gadgetItem.setPackageName("com.calletor.meterbox");
        children1.add(gadgetItem);

        List<PromoteItem> children2 = new ArrayList<PromoteItem>();
        PromoteItem travelItem = new PromoteItem();
        travelItem.setTitle(this.getString(R.string.api_gps_photo_viewer_google));
        travelItem.setIconResId(R.drawable.api_gps_photo_viewer_googlemap_64);
        travelItem.setPackageName("com.calletor.photopoi");
        children2.add(travelItem);

        travelItem = new PromoteItem();
        // The same package also appears in the camera group; this is a separate PromoteItem, so
        // each group owns its own entries.
        travelItem.setTitle(this.getString(R.string.api_gps_map_camera));
        travelItem.setIconResId(R.drawable.api_gps_map_camera_64);
        travelItem.setPackageName("com.calletor.gpsmapcamera");
        children2.add(travelItem);

        travelItem = new PromoteItem();
        travelItem.setTitle(this.getString(R.string.api_i_am_here));
        travelItem.setIconResId(R.drawable.api_i_am_here_64);
        travelItem.setPackageName("com.calletor.cmonbaby");
        children2.add(travelItem);

        List<PromoteItem> children3 = new ArrayList<PromoteItem>();
        PromoteItem timeItem = new PromoteItem();
        timeItem.setTitle(this.getString(R.string.api_phone_usage_time));
        timeItem.setIconResId(R.drawable.api_phone_usage_time_64);
        timeItem.setPackageName("com.calletor.tmgr.phoneusagetime");
        children3.add(timeItem);

        timeItem = new PromoteItem();
        timeItem.setTitle(this.getString(R.string.api_time_record_manager));
        timeItem.setIconResId(R.drawable.api_time_record_manager_64);
        timeItem.setPackageName("com.calletor.tmgr.timerecordmgr");
        children3.add(timeItem);

        timeItem = new PromoteItem();
        timeItem.setTitle(this.getString(R.string.api_tap_counter_manager));
        timeItem.setIconResId(R.drawable.api_tap_counter_manager_64);
        timeItem.setPackageName("com.calletor.tmgr.tapcountermgr");
        children3.add(timeItem);

        // Pairs each child list with its group by index into groupTitles, so groupTitles.get(2)
        // becomes the key for children2.
        childItems.put(groupTitles.get(0), children0);
        childItems.put(groupTitles.get(1), children1);
        childItems.put(groupTitles.get(2), children2);
        childItems.put(groupTitles.get(3), children3);

        promoteList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Resolves the tap through the same title key; for example groupPosition 1 and
                // childPosition 2 give the third gadget entry, the meter toolbox item.
                PromoteItem item = childItems.get(groupTitles.get(groupPosition)).get(childPosition);
                // The market scheme is tried first; resolveActivity returning null means no
                // installed app handles it, so the https store page is opened instead, started
                // without a further check.
                String url = "market://details?id=" + item.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if(intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    url = "https://play.google.com/store/apps/details?id=" + item.getPackageName();
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                // Returning false reports the click as not consumed, leaving the list's default
                // child-click handling in place.
                return false;
            }
        });


        adapter = new PromoteAdapter(this, groupTitles, childItems);
        promoteList.setAdapter(adapter);

        // Called after setAdapter so the first group, the camera category, starts expanded.
        promoteList.expandGroup(0);



    }
}
