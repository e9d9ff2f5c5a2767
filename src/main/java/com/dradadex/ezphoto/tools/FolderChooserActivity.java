/*
 * showFolder is the only place that changes currentDir. It refreshes the path label, the folders
 * list and the adapter together, so a list position always matches an index in folders. onCreate,
 * the up button and item taps all go through it, starting from the external storage root.
 */
package com.dradadex.ezphoto.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dradadex.ezphoto.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks a folder on external storage: lists the folders of the current one, goes into one or
 * back up, and returns the chosen folder with result code 1 and the extra "selected_dir".
 */
public class FolderChooserActivity extends Activity {
    File currentDir;
    /**
     * Kept parallel to the adapter's names, so onItemClick can map a list position straight to an
     * index here.
     */
    List<File> folders = new ArrayList<>();
    ArrayAdapter<String> adapter;
    TextView tvPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_chooser);

        tvPath = (TextView) findViewById(R.id.tvPath);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.folderList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFolder(folders.get(position));
            }
        });

        findViewById(R.id.btnUp).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // At the file-system root getParentFile returns null, and the button then does
                // nothing.
                if (currentDir.getParentFile() != null) {
                    showFolder(currentDir.getParentFile());
                }
            }
        });
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("selected_dir", currentDir.getAbsolutePath());
                // The code is 1 rather than RESULT_OK (-1), so a caller has to check for 1.
                setResult(1, data);
                finish();
            }
        });

        showFolder(Environment.getExternalStorageDirectory());
    }

    void showFolder(File dir) {
        currentDir = dir;
        tvPath.setText(dir.getAbsolutePath());
        folders.clear();
        File[] files = dir.listFiles();
        // listFiles returns null when dir can't be read or is not a directory; the list then shows
        // no entries.
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) folders.add(f);
            }
        }
        // Files compare by path, and siblings share the parent prefix, so they come out in name
        // order, case-sensitive on Android.
        Collections.sort(folders);
        adapter.clear();
        for (File f : folders) {
            adapter.add(f.getName());
        }
    }
}
