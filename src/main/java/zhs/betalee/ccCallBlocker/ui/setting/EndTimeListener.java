/*
 * When the end-time picker is set, the hour (0–23) and minute are written to the default
 * preferences, then the end-time summary is redrawn from the same two values through
 * Settings.twoDigits.
 */
package zhs.betalee.ccCallBlocker.ui.setting;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

/**
 * Stores the end of the blocking period (endTimeHour, endTimeMin) and shows it in the summary.
 */
final class EndTimeListener implements TimePickerDialog.OnTimeSetListener {
    final Settings settings;

    EndTimeListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(settings.getApplicationContext()).edit();
        editor.putInt("endTimeHour", hourOfDay);
        editor.putInt("endTimeMin", minute);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
        settings.endTimePreference.setSummary(Settings.twoDigits(hourOfDay) + ":" + Settings.twoDigits(minute));
    }
}
