/*
 * When the start-time picker is set, the hour (0–23) and minute go into the default preferences,
 * and the start-time summary on Settings is then rebuilt from those values through
 * Settings.twoDigits.
 */
package zhs.betalee.ccCallBlocker.ui.setting;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TimePicker;

/**
 * Stores the start of the blocking period (startTimeHour, startTimeMin) and shows it in the summary.
 */
final class StartTimeListener implements TimePickerDialog.OnTimeSetListener {
    final Settings settings;

    StartTimeListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(settings.getApplicationContext()).edit();
        editor.putInt("startTimeHour", hourOfDay);
        editor.putInt("startTimeMin", minute);
        // apply() changes the in-memory values immediately; the disk write happens later in the
        // background.
        editor.apply();
        settings.startTimePreference.setSummary(Settings.twoDigits(hourOfDay) + ":" + Settings.twoDigits(minute));
    }
}
