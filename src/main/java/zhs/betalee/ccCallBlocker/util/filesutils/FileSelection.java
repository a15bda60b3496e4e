/*
 * showFolder refills entries and the adapter's names in the same order, so a tapped position
 * indexes its File directly. A folder tap redraws the list in place, and a file tap ends the
 * activity with its path.
 */
package zhs.betalee.ccCallBlocker.util.filesutils;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A file picker: opens at the START_PATH extra, walks folders ("..", then the entries by name),
 * and returns the tapped file's path as RESULT_PATH with RESULT_OK.
 */
public class FileSelection extends ListActivity {

    /**
     * Parallel to the names shown in the list: index i here is the File behind row i.
     */
    private final ArrayList<File> entries = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String startPath = getIntent().getStringExtra("START_PATH");
        // Without START_PATH the listing starts at the root folder "/".
        showFolder(new File(startPath != null ? startPath : "/"));
    }

    private void showFolder(File folder) {
        setTitle(folder.getPath());
        entries.clear();
        ArrayList<String> names = new ArrayList<String>();
        File parent = folder.getParentFile();
        // The root has no parent, so it lists no ".." entry.
        if (parent != null) {
            entries.add(parent);
            names.add("..");
        }
        File[] files = folder.listFiles();
        // listFiles returns null for a folder that cannot be read, which then shows only the ".."
        // entry.
        if (files != null) {
            // Files compare by path name, so entries sort by name within the folder, folders and
            // files mixed.
            Arrays.sort(files);
            for (File file : files) {
                entries.add(file);
                names.add(file.isDirectory() ? file.getName() + File.separator : file.getName());
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getPath()));
            finish();
        }
    }
}
