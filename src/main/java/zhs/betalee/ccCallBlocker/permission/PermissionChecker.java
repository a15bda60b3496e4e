/*
 * Checks the four runtime permissions the blocker needs and switches blocking off when the check
 * fails. hasPermissions then notifies the user, stops CCBlockerService and stores
 * enablephoneblocker as false; requestPermissions runs that same check first and asks the system
 * only when it fails.
 */
package zhs.betalee.ccCallBlocker.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;

public final class PermissionChecker {

	private static final String[] PERMISSIONS = {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CALL_PHONE
	};
	/**
	 * Its application context serves the notification, service and preferences; requestPermissions
	 * also casts it to Activity.
	 */
	private Context context;

	public PermissionChecker(Context context) {
		this.context = context;
	}

	public final boolean hasPermissions() {
		boolean granted = PermissionUtils.hasPermissions(context, PERMISSIONS);
		if(!granted) {
			NotificationHelper.showNotification(context.getApplicationContext(), "CC来电拦截", "请赋予应用权限");
			Intent intent = new Intent(context.getApplicationContext(), CCBlockerService.class);
			context.getApplicationContext().stopService(intent);
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("enablephoneblocker", false);
			// apply writes the preference asynchronously, but readers in the same process see
			// false at once.
			editor.apply();
		}
		return granted;
	}

	public final void requestPermissions() {
		// The context must be an Activity or the cast throws ClassCastException; results come back
		// to that Activity with request code 0.
		if(!hasPermissions()) {
			((Activity)context).requestPermissions(PERMISSIONS, 0);
		}
	}

}
