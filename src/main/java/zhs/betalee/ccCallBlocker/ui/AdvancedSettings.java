/*
 * Lets the user export every stored rule to a JSON file and import rules from one. Export builds a
 * timestamped default path, lets the user edit it in a dialog and hands off to a confirm listener.
 * Import opens a file picker, and the path it returns is handed to a background task. Both rule
 * helpers work through the liteOrm field, which onCreate takes from the running blocker service or
 * opens itself, so onCreate must have run before either helper is called.
 */
package zhs.betalee.ccCallBlocker.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.format.Time;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBaseConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.util.filesutils.FileSelection;
import zhs.betalee.ccCallBlocker.util.filesutils.StorageHelper;

public class AdvancedSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * exportRules writes to this path, so it has to be set before that call.
	 */
	String filePath;
	/**
	 * Kept on the activity rather than as a local, and replaced on each export click.
	 */
	EditText fileNameEdit;
	LiteOrm liteOrm;
	ProgressDialog progressDialog;

	// Writes all rules as JSON to settings.filePath; false when the file could not be written.
	static boolean exportRules(AdvancedSettings settings) {
		ArrayList<RuleModel> list = settings.liteOrm.query(RuleModel.class);
		String json = new GsonBuilder().create().toJson(list);
		BufferedWriter writer = null;
		boolean written = false;
		try {
			// FileWriter replaces any existing file at this path rather than appending to it.
			writer = new BufferedWriter(new FileWriter(settings.filePath));
			writer.write(json);
			written = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
					// The JSON is only sure to be on disk once flush and close succeed, so a
					// failure here overrides the earlier success.
					written = false;
					e.printStackTrace();
				}
			}
		}
		return written;
	}

	// Replaces all stored rules with the ones read from the JSON file at path; false, with the
	// stored rules kept, when the file cannot be read or parsed.
	static boolean importRules(AdvancedSettings settings, String path) {
		StringBuilder builder = new StringBuilder();
		FileReader fileReader = null;
		BufferedReader reader = null;
		try {
			fileReader = new FileReader(path);
			reader = new BufferedReader(fileReader);
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are joined without line breaks; JSON treats those as whitespace, so the
				// parsed result is the same.
				builder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
					fileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Gson gson = new GsonBuilder().create();
		// The whole list is parsed before any rule is removed, so a parse failure lands in the
		// catch with the stored rules kept.
		try {
			ArrayList<RuleModel> rules = gson.fromJson(builder.toString(),
					new RuleListTypeToken(settings).getType());
			// A read failure leaves the text empty or partial, and Gson returns null rather than
			// throwing for empty input, so this check is what rejects an unreadable file.
			if (rules == null) {
				return false;
			}
			// Existing rules are removed only then, so an import replaces the rules rather than
			// merging with them.
			settings.liteOrm.deleteAll(RuleModel.class);
			for (RuleModel model : rules) {
				settings.liteOrm.save(model);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	@Override
	public synchronized void onActivityResult(final int requestCode,
			int resultCode, final Intent data) {
		// The request code is not checked; the file picker is the only activity this screen starts
		// for a result, with code 0.
		if (resultCode == RESULT_OK) {
			String url = data.getStringExtra("RESULT_PATH");
			new ImportFileTask(this, (byte) 0).execute(url);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.advanced_settings);
		progressDialog = new ProgressDialog(this);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("请稍候...");
		progressDialog.setCancelable(false);

		// While the blocker runs, this shares the service's database handle; otherwise liteOrm
		// stays null and the next block opens its own.
		if (CCBlockerService.isRunning())
			liteOrm = CCBlockerService.getLiteOrm();

		if (liteOrm == null) {
			DataBaseConfig config = new DataBaseConfig(this, "database");
			config.debugged = false;
			config.dbVersion = 4;
			liteOrm = LiteOrm.newSingleInstance(config);
		}

	}


	@Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
			final Preference preference) {
		if (preference.getKey().equals("ex_import_btn_export")) {
			StorageHelper.init(preference.getContext());
			// The default name is the storage path plus a year-month-day-hour-minute-second stamp,
			// so repeated exports only overwrite each other when made within the same second.
			String pathsd = StorageHelper.getStoragePath(10240L);
			Time now = new Time();
			now.setToNow();
			fileNameEdit = new EditText(preference.getContext());
			fileNameEdit.setText(pathsd + File.separator
					+ now.format("%Y%m%d-%H%M%S") + ".json");
			new AlertDialog.Builder(preference.getContext())
					.setTitle(getString(R.string.export_dialog_title))
					.setView(fileNameEdit)
					.setPositiveButton(getString(R.string.confirm),
							new ExportConfirmListener(AdvancedSettings.this))
					.setNegativeButton(getString(R.string.cancel), null).show();

		} else if (preference.getKey().equals("ex_import_btn_import")) {
			// Import starts the picker at the storage path, and the chosen file comes back through
			// onActivityResult.
			StorageHelper.init(preference.getContext());
			Intent intent = new Intent(getBaseContext(), FileSelection.class);
			intent.putExtra("START_PATH",
					StorageHelper.getStoragePath(1024L));
			startActivityForResult(intent, 0);
		}

		// Both branches still fall through to the superclass, so other preferences keep their
		// normal click handling.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

}
