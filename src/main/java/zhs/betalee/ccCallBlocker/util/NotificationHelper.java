/*
 * Notification and formatting helpers for the call blocker. An unread count stored under
 * UnreadNotifi in the default preferences is shown as the badge number on posted notifications.
 * stripCountryCode normalises numbers for CallFilter. Blocked-call and location notifications both
 * post under the id R.string.notify_content, so each replaces the one shown before it; the link
 * notification uses its own id, 120.
 */
package zhs.betalee.ccCallBlocker.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.format.Time;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.database.ContactLookup;
import zhs.betalee.ccCallBlocker.ui.setting.Settings;

public final class NotificationHelper {
	/**
	 * +86 is the only full prefix recognised; any other leading '+' is removed on its own.
	 */
	private final static String[] countryPrefixes = { "+86" };

	public static int getUnreadCount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("UnreadNotifi", 0);
	}

	/**
	 * Formats given time depending on the time difference between now and then.
	 * 
	 * @param context Context used for formatting
	 * @param time Time to format
	 * @param longFormat <code>true</code> to always show both date and time;
	 *            <code>false</code> to show only the date or the time.
	 */
	public static String formatTime(Context context, long time, boolean longFormat) {
		// Picks a format from the difference between then and now. A different year shows the date
		// with the year, a different day of the same year shows the date only, and the same day
		// shows only the time. longFormat adds both date and time to whichever was picked.
		Time then = new Time();
		then.set(time);
		Time now = new Time();
		now.setToNow();

		int format;

		if (then.year != now.year) {
			format = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_CAP_AMPM
					| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
		} else if (then.yearDay != now.yearDay) {
			format = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_CAP_AMPM
					| DateUtils.FORMAT_SHOW_DATE;
		} else {
			format = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_CAP_AMPM
					| DateUtils.FORMAT_SHOW_TIME;
		}
		if (longFormat) {
		    format |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME;
		}
		return DateUtils.formatDateTime(context, time, format);
	}

	/**
	 * Returns null, empty input, or input without a leading '+' unchanged. "+8612345" loses three
	 * characters and becomes "12345"; "+4412345" loses only the '+' and becomes "4412345".
	 */
	public static String stripCountryCode(String num) {
		if (num == null || num.isEmpty() || num.charAt(0) != '+') {
			return num;
		}
		int len = 1;
		for (String cp : countryPrefixes) {
			if (num.startsWith(cp)) {
				len = cp.length();
				break;
			}
		}
		return num.substring(len);
	}

	public static void setUnreadCount(Context context, int unreadCount) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt("UnreadNotifi", unreadCount);
		// apply saves the count in the background, without waiting for the write to finish.
		editor.apply();
	}

	/**
	 * Tapping the notification opens a web page in a new task. Lights are always on here, unlike
	 * showNotification, where they depend on the notifyled setting.
	 */
	public static void showLinkNotification(Context context,String msg) {

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://download.example/app"));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
		.setTicker(msg)
		.setContentTitle(msg)
		.setContentText(context.getString(R.string.notify_content))
		.setSmallIcon(R.drawable.ic_notify)
		.setContentIntent(contentIntent)
		.setNumber(getUnreadCount(context))
		.setAutoCancel(true)
		.getNotification();
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(120, notification);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void notifyBlockedCall(Context context, String phone, String reason) {
		// Posts only when the enablenotification setting is on. The number goes in the title, and
		// the reason is followed by a fixed extra line as the text.
		if (Settings.getBooleanSetting(context,"enablenotification")) {
			showNotification(context, "已拦截:"+ phone, reason + " \n『支付宝领红包』");
		}
	}
	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	public static void notifyIfEnabled(Context context, String phone) {
		if (!Settings.getBooleanSetting(context,"enablenotification")) {
			return;
		}
		// Both branches call showLocationNotification, so every API level gets the same result.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			showLocationNotification(context, phone);
		} else {
			showLocationNotification(context, phone);
		}
    }
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static void showNotification(Context context, String title, String ticker) {
		boolean ledEnabled = Settings.getBooleanSetting(context,"notifyled");
		// Below Honeycomb this method posts nothing. From Jelly Bean on, BigTextStyle shows the
		// multi-line ticker text in full.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The intent's action string opens the blocked-number list screen; NEW_TASK is needed
			// because the context may not be an activity.
			Intent i = new Intent("zhs.betalee.ccCallBlocker.ui.phone.BlockedPhoneListView");
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification = new Notification.Builder(context)
						.setTicker(ticker)
						.setContentTitle(title)
						.setContentText(ticker)
						.setSmallIcon(R.drawable.ic_notify)
						.setContentIntent(contentIntent)
						.setStyle(new Notification.BigTextStyle().bigText(ticker))
						.setNumber(getUnreadCount(context))
						.setAutoCancel(true)
						.build();
			}else {
                notification = new Notification.Builder(context)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(ticker)
				.setSmallIcon(R.drawable.ic_notify)
				.setContentIntent(contentIntent).setNumber(getUnreadCount(context))
				.setAutoCancel(true)
				.getNotification();
            }
			if (ledEnabled) {
				notification.defaults = Notification.DEFAULT_LIGHTS;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			}
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// The id is shared with showLocationNotification, so a blocked-call notice and a
			// location notice replace each other.
			notificationManager.notify(R.string.notify_content, notification);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static void showLocationNotification(Context context, String phone) {
		if (phone == null ) return;
		if  (phone.isEmpty()) return;
		if  (ContactLookup.isContact(context, phone)) return;
		String title = CCBlockerService.lookupLocation(context, phone);
		  // lookupLocation must not return null here, because length() is called on its result
		  // without a check.
		  if (title.length() < 2) return;
		String ticker = title + "\n" + title + "\n" + title + "\n" + title + "\n" + title + "\n" + title + "\n" + title + "\n" + title + "\n" + title + "\n" + title + "\n" + title;
		Intent dummy = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, dummy, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notification = new Notification.Builder(context)
						.setSmallIcon(R.drawable.ic_notify_location)
						.setContentIntent(contentIntent)
						.setContentTitle(title)
						.setContentText(phone)
						.setTicker(ticker)
						.setAutoCancel(true)
						.build();
			} else {
				notification = new Notification.Builder(context)
						.setSmallIcon(R.drawable.ic_notify_location)
						.setContentIntent(contentIntent)
						.setContentTitle(title)
						.setContentText(phone)
						.setTicker(ticker)
						.setAutoCancel(true).getNotification();
			}
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(R.string.notify_content, notification);
		}
	}

}
