/*
 * Shows a preference screen with two actions that back up and restore the stored blocking rules as
 * JSON files. Export asks for a target path in a dialog, keeps it in a field, and hands the
 * writing to a background task. Import opens a file picker; the chosen path comes back through the
 * activity result and drives a second background task. Both tasks use the LiteOrm handle set up in
 * onCreate and share one spinner dialog, which is shown before the background work and dismissed
 * after it. An import replaces every stored rule with the file's list.
 */
package zhs.betalee.ccCallBlocker.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.Time;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.litesuits.orm.LiteOrm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.util.filesutils.FileSelection;
import zhs.betalee.ccCallBlocker.util.filesutils.StorageUtils;

@SuppressWarnings("deprecation")
public class AdvancedSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * Database handle set in onCreate and used by both tasks to query, delete and save rules on
     * their background threads.
     */
    private LiteOrm liteOrm;
    /**
     * Text field of the most recent export dialog; the confirm button reads the final path from
     * it.
     */
    private EditText exportNameInput;
    private ProgressDialog progressDialog;
    /**
     * Export target copied from the dialog just before ExportTask starts; the task writes to
     * whatever this holds when its background work runs.
     */
    private String exportPath;

    @Override
    public synchronized void onActivityResult(final int requestCode,
                                              int resultCode, final Intent data) {
        // The request code is not inspected, so any OK result is read as the picker's chosen path
        // under RESULT_PATH and imported.
        if (resultCode == Activity.RESULT_OK) {
            String filePath = data.getStringExtra("RESULT_PATH");
            new ImportTask().execute(filePath);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.a);

        // Built once here and shared by both tasks; because it is not cancelable, it stays up
        // until a task's onPostExecute dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCancelable(false);

        liteOrm = LiteOrmProvider.getLiteOrm(this.getApplicationContext());

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        if (preference.getKey().equals("ex_import_btn_export")) {
            // StorageUtils is initialised with the context before a storage path is requested from
            // it, and the import branch keeps the same order.
            StorageUtils.init(preference.getContext());
            String sdPath = StorageUtils.getStoragePath(10240L);
            Time time = new Time();
            time.setToNow();
            exportNameInput = new EditText(preference.getContext());
            // Default name is the storage path, a separator, then a timestamp made of year, month
            // and day digits, a dash, hour, minute and second digits, ending in .json.
            exportNameInput.setText(sdPath + File.separator + time.format("%Y%m%d-%H%M%S") + ".json");
            new AlertDialog.Builder(preference.getContext())
                    .setTitle(getString(R.string.p))
                    .setView(exportNameInput)
                    .setPositiveButton(getString(R.string.r), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The path is read only on confirm, so edits made in the dialog take
                            // effect; the negative button leaves exportPath unchanged and starts
                            // nothing.
                            exportPath = exportNameInput.getText().toString();
                            new ExportTask().execute();
                        }
                    }).setNegativeButton(getString(R.string.m), null)
                    .show();
        } else if (preference.getKey().equals("ex_import_btn_import")) {
            StorageUtils.init(preference.getContext());
            // The picker starts at a storage path and returns its choice to onActivityResult under
            // request code 0.
            Intent intent = new Intent(getBaseContext(), FileSelection.class);
            intent.putExtra("START_PATH", StorageUtils.getStoragePath(1024L));
            startActivityForResult(intent, 0);
        }

        // Both branches fall through to the default handling, which also runs for every other key.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private final class ImportTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(String... params) {

            // Only the first parameter is used: the file path returned by the picker.
            String pathString = params[0];
            StringBuilder stringBuilder = new StringBuilder();
            FileReader fileReader = null;
            BufferedReader bufferedReader = null;
            try {
                fileReader = new FileReader(pathString);
                bufferedReader = new BufferedReader(fileReader);
                String line;
                // Lines are joined without separators; JSON needs no line breaks outside its
                // strings. An IOException partway leaves whatever was read so far for the parser.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // If the FileReader constructor threw, both readers are still null and nothing is
                // closed.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                        fileReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Gson gson = new GsonBuilder().create();
            try {
                // An unreadable or empty file yields null and malformed JSON throws; both fail the
                // import and keep the stored rules.
                ArrayList<RuleModel> rules = gson.fromJson(stringBuilder.toString(),
                        new RuleListTypeToken(AdvancedSettings.this).getType());
                if (rules == null) {
                    return false;
                }
                // Only a parsed list removes all stored rules, so an import replaces the rule set
                // instead of merging into it.
                liteOrm.deleteAll(RuleModel.class);
                for (RuleModel rule : rules) {
                    liteOrm.save(rule);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }


        @Override
        protected final void onPostExecute(Boolean result) {
            // Checked before dismissing because the dialog is shared and may already be closed.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            Toast.makeText(getApplicationContext(), result ? "导入完成" : "导入失败", Toast.LENGTH_LONG).show();

            super.onPostExecute(result);
        }

        @Override
        protected final void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the spinner covers the whole import.
            progressDialog.show();
            super.onPreExecute();
        }
    }

    private final class ExportTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... params) {

            // Every stored rule is serialized as one JSON array, the same shape ImportTask reads
            // back, so an exported file can be re-imported.
            ArrayList<RuleModel> rules = liteOrm.query(RuleModel.class);
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(rules);
            BufferedWriter writer = null;
            boolean written = false;
            try {
                // FileWriter replaces any existing file at the chosen path.
                writer = new BufferedWriter(new FileWriter(exportPath));
                writer.write(json);
                // Set only after the whole string has been handed to the writer; an exception
                // before this leaves the result false.
                written = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (writer != null) {
                    try {
                        // Flushed before close so buffered text reaches the file. A write error
                        // fails the export, and the dialog still closes.
                        writer.flush();
                        writer.close();
                    } catch (IOException e) {
                        written = false;
                        e.printStackTrace();
                    }
                }
            }
            return written;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Success is silent; only a failed export shows a message.
            if (!result) {
                Toast.makeText(getApplicationContext(), "导出失败", Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected final void onPreExecute() {
            progressDialog.show();
            super.onPreExecute();
        }
    }
}
