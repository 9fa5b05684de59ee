/*
 * The shown folder lives in currentPath. showFolder sets it, and the choose button returns it.
 * onResume redraws it every time the screen comes back, but only after write permission is
 * confirmed. A row tap turns into a new path: ".." moves to the parent, and any other row joins
 * its name to currentPath. folderNames is the adapter's backing list, so showFolder rebuilds it in
 * place and then notifies the adapter.
 */
package com.calletor.camera.jkpmagnifiercamera.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calletor.camera.jkpmagnifiercamera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The save folder picker (request 104). It starts in the folder given as extra "folder_path",
 * lists the folders under the shown one, goes up through the ".." row or into a tapped folder, and
 * returns the shown folder as "folder_path" with RESULT_OK when the choose button is pressed.
 */
public class FolderSelectActivity extends Activity {

    /**
     * listFiles never returns a ".." entry, so this row is told apart from real folders by its
     * name alone.
     */
    static final String PARENT_ROW = "..";

    TextView pathView;
    ListView folderList;
    Button chooseButton;

    String currentPath;
    List<String> folderNames = new ArrayList<String>();
    ArrayAdapter<String> folderAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_select_activity);

        // The caller must pass the folder_path extra; with no extras, getExtras returns null and
        // this line throws.
        currentPath = getIntent().getExtras().getString("folder_path");

        pathView = findViewById(R.id.tv_folder_path);
        folderList = findViewById(R.id.lv_folder_list);
        chooseButton = findViewById(R.id.btn_folder_choose);

        // The adapter holds folderNames itself, not a copy, so edits to that list show once
        // notifyDataSetChanged is called.
        folderAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, folderNames);
        folderList.setAdapter(folderAdapter);

        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = folderNames.get(position);
                if (name.equals(PARENT_ROW)) {
                    // getParent is null only at the root, where showFolder adds no ".." row, so
                    // null is never passed here.
                    showFolder(new File(currentPath).getParent());
                } else {
                    // For example, currentPath /sdcard and the row DCIM give /sdcard/DCIM.
                    showFolder(new File(currentPath, name).getAbsolutePath());
                }
            }
        });

        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Whatever folder is shown at the moment of the press is returned, including the
                // starting folder if no row was tapped.
                bundle.putString("folder_path", currentPath);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Drawn here rather than in onCreate, so the listing is read again each time the
            // screen resumes, and only after permission is known.
            showFolder(currentPath);
        } else {
            // Without write permission, the activity finishes with RESULT_CANCELED and a
            // "WriteStoragePermissionDeny" extra, on which MainActivity asks for it again.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putBoolean("WriteStoragePermissionDeny", true);
            intent.putExtras(bundle);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * Shows path and the folders under it, sorted by name, after a ".." row unless path is the
     * root.
     */
    void showFolder(String path) {
        currentPath = path;
        pathView.setText(path);

        folderNames.clear();
        File folder = new File(path);
        if (folder.getParent() != null) {
            folderNames.add(PARENT_ROW);
        }

        List<String> names = new ArrayList<String>();
        // listFiles is null for an unreadable folder, which then shows no folders.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    names.add(file.getName());
                }
            }
        }
        // Case-insensitive, so for example "b" sorts between "A" and "C".
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        folderNames.addAll(names);

        folderAdapter.notifyDataSetChanged();
    }
}
