// Small replacement for ExFilePicker 1.x's ExFilePickerActivity (the served 2.1 has another API): lists the folders
// and files of a folder, starting at external storage; a folder opens, a file is returned as the result in an
// ExFilePickerParcelObject; back goes up a folder, and from the start folder cancels.
package ru.bartwell.exfilepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ExFilePickerActivity extends Activity {
    private File mStart;
    private File mFolder;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = mAdapter.getItem(position);
                if (name.endsWith("/")) {
                    show(new File(mFolder, name.substring(0, name.length() - 1)));
                } else {
                    Intent data = new Intent();
                    data.putExtra(ExFilePickerParcelObject.class.getCanonicalName(), new ExFilePickerParcelObject(
                            mFolder.getAbsolutePath() + File.separator, new ArrayList<>(Collections.singletonList(name)), 1));
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
        setContentView(list);
        mStart = Environment.getExternalStorageDirectory();
        show(mStart);
    }

    /** Folders first (marked with a trailing "/"), then files, each sorted by name. */
    private void show(File folder) {
        mFolder = folder;
        setTitle(folder.getAbsolutePath());
        File[] files = folder.listFiles();
        ArrayList<String> folders = new ArrayList<>();
        ArrayList<String> plain = new ArrayList<>();
        for (File file : files != null ? files : new File[0])
            (file.isDirectory() ? folders : plain).add(file.isDirectory() ? file.getName() + "/" : file.getName());
        Collections.sort(folders);
        Collections.sort(plain);
        mAdapter.clear();
        mAdapter.addAll(folders);
        mAdapter.addAll(plain);
    }

    @Override
    public void onBackPressed() {
        if (mFolder.equals(mStart) || mFolder.getParentFile() == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            show(mFolder.getParentFile());
        }
    }
}
