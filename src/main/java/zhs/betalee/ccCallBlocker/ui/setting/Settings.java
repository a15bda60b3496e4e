/*
 * Runs the settings screen. It shows summaries for the app version, the start and end times and
 * the block class, and it reacts to preference changes and clicks. Changes to enablephoneblocker
 * or enableservice start or stop CCBlockerService. A change to blockphoneclass launches an
 * ACTION_CALL with a tel: code picked by class and SIM operator, and a change to networkblock
 * starts a probe on a background thread. Clicks open time pickers, other screens, share or email
 * intents, or toggle the launcher component. After creation, onPostCreate syncs the stored type-1
 * orders through RemoteConfigFetcher. getBooleanSetting lets other code read boolean settings with
 * the per-key defaults this class defines.
 */
package zhs.betalee.ccCallBlocker.ui.setting;

import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.ArrayList;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.OrderModel;
import zhs.betalee.ccCallBlocker.ui.phone.PhoneRulesListView;
import zhs.betalee.ccCallBlocker.ui.phone.PurchaseActivity;
import zhs.betalee.ccCallBlocker.util.PortalProbe;
import zhs.betalee.ccCallBlocker.util.RemoteConfigFetcher;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Both listeners are built at field creation with this activity and are passed to the time
	 * pickers opened on click.
	 */
	private TimePickerDialog.OnTimeSetListener startTimeListener = new StartTimeListener(this);
	private TimePickerDialog.OnTimeSetListener endTimeListener = new EndTimeListener(this);
	Preference startTimePreference;
	Preference endTimePreference;

	/**
	 * Runs after creation and after every blockphoneclass change. It reads the default
	 * preferences, so a value saved by a time listener shows once this runs again.
	 */
	private void updateSummaries()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		String summary;
		Preference appVersionPreference = findPreference("app_ver");
		try
		{
			PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// The summary is "v" plus the versionName, followed on a new line by string d.
			summary = "v" + pi.versionName +"\n" + getString(R.string.d);
			
			appVersionPreference.setSummary(summary);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		startTimePreference = findPreference("starttime");
		endTimePreference = findPreference("endtime");
		// The start time defaults to 00:00 and the end time to 07:00. Stored values of hour 9 and
		// minute 5 show as "09:05".
		summary = twoDigits(prefs.getInt("startTimeHour", 0)) + ":" + twoDigits(prefs.getInt("startTimeMin", 0));
		startTimePreference.setSummary(summary);

		summary = twoDigits(prefs.getInt("endTimeHour", 7)) + ":" + twoDigits(prefs.getInt("endTimeMin", 0));
		endTimePreference.setSummary(summary);

		// The class is stored as a string and defaults to "8". Values 1, 2 and 4 get their own
		// summaries, and any other number, 8 included, keeps string e. Non-numeric text would
		// throw NumberFormatException.
		int classes = Integer.parseInt(prefs.getString("blockphoneclass", "8"));
		summary = getString(R.string.e);
		if (classes == 1){
			summary = getString(R.string.f);
		}else if (classes == 2){
		 summary = getString(R.string.h);
		}else if (classes==4){
		summary = getString(R.string.g);
		}
		Preference classesPreference = findPreference("blockphoneclass");
		classesPreference.setSummary(summary);
	}
	
	/**
	 * Reads a boolean setting. The keys listed here default to false, all others to true.
	 */
	public static boolean getBooleanSetting(Context context, String key)
	{	
		// Only these six keys default to false when unset, and every other key defaults to true.
		// For example, an unset "period" reads false, while an unset "notify" reads true.
		if (key.equals("onlycontactwhite") 
				||key.equals("notifyled") 
				|| key.equals("enablemmsblocker")
				||key.equals("period")
				||key.equals("enablephoneblocker")
				|| key.equals("nullphonenum"))
		{
			return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
		}
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
	}
	
	
	static String twoDigits(int n)
	{
		// Pads single digits to two characters: 7 gives "07" and 12 stays "12".
		return (n < 10) ? "0" + Integer.toString(n) : Integer.toString(n);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.b);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // From here on, every write to the default preferences calls onSharedPreferenceChanged on
        // this activity.
        prefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy()
	{
        super.onDestroy();
    }
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		updateSummaries();
		
		// Chooses the ORM the same way as PurchaseActivity.onCreate: the service's instance while
		// it runs, otherwise its own "database" at dbVersion 4.
		LiteOrm orm =null;
		if(CCBlockerService.isStarted()){
			orm = LiteOrmProvider.getLiteOrm(getApplicationContext());
		}
		if(orm == null){
			DataBaseConfig config = new DataBaseConfig(getApplicationContext(),"database");
			config.debugged = false;
			config.dbVersion = 4;
			orm = LiteOrm.newSingleInstance(config);
		}
		
		ArrayList<OrderModel> models = orm.query(new QueryBuilder<OrderModel>(OrderModel.class).whereEquals("type", 1));

		// The sync runs only when at least one type-1 order is stored.
		if (models.size()>0){
			RemoteConfigFetcher syncer = new RemoteConfigFetcher();
			syncer.syncOrders(getApplicationContext(),models);
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Dispatches on the preference key. Every branch then falls through to the super call, so
        // default handling still happens.
        if (preference.getKey().equals("mailto")) {
			try {
				// send email
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("mailto:feedback@mail.example"));
				PackageInfo pi =  this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				// The version name goes into the email subject. If the version lookup fails, the
				// email is not sent.
				String subject = "CC Call Blocker " + pi.versionName;
			
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				
				startActivity(emailIntent);

			} catch (android.content.ActivityNotFoundException ex) {
				// Without an email app, the exception message is shown as a toast.
				Toast.makeText(getApplication(),ex.getMessage(), Toast.LENGTH_LONG).show();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else if (preference.getKey().equals("author")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://author.example/about.html")));
		} else if (preference.getKey().equals("starttime")) {
			SharedPreferences prefs = preferenceScreen.getSharedPreferences();
			int hour = prefs.getInt("startTimeHour", 0);
			int min = prefs.getInt("startTimeMin", 0);
			// The picker opens on the stored start time, or 00:00 if none, in 24-hour mode.
			TimePickerDialog timePickerDialog = new TimePickerDialog(preferenceScreen.getContext(),startTimeListener, hour, min, true);
			timePickerDialog.setTitle("开始时间");
			timePickerDialog.show();
		}else if (preference.getKey().equals("endtime")) {
			SharedPreferences prefs = preferenceScreen.getSharedPreferences();
			int hour = prefs.getInt("endTimeHour", 7);
			int min = prefs.getInt("endTimeMin", 0);
			// Same as the start picker, but it defaults to 07:00.
			TimePickerDialog timePickerDialog = new TimePickerDialog(preferenceScreen.getContext(),endTimeListener, hour, min, true);
			timePickerDialog.setTitle("结束时间");
			timePickerDialog.show();
		} else if (preference.getKey().equals("shareCC")) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,"推荐好用的<CC来电拦截>");
			shareIntent.putExtra(Intent.EXTRA_TEXT,"<CC来电拦截>最小巧快速的CC来电拦截来了,不断增强功能的同时保持简单小巧快速的初衷。" + "http://download.example/app");
			// NEW_TASK lets the share chooser start as its own task.
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(shareIntent);
		} else if (preference.getKey().equals("sendsmstoemail")) {
			startActivity(new Intent(getApplicationContext(),SendToWeixin.class));
		} else if (preference.getKey().equals("AdvancedSettings")) {
			startActivity(new Intent(getApplicationContext(),AdvancedSettings.class));
		}  else if (preference.getKey().equals("callrules")) {
			startActivity(new Intent(getApplicationContext(),PhoneRulesListView.class));
		}  else if (preference.getKey().equals("enablephoneservice")) {
			this.startService(new Intent(this.getApplicationContext(),CCBlockerService.class));
		}else if (preference.getKey().equals("hide_icon")) {
			// Names the launcher subclass as the component to toggle. True disables it and false
			// returns it to its manifest default. DONT_KILL_APP keeps the running process alive.
			ComponentName launcherComponent = new ComponentName("zhs.betalee.ccCallBlocker","zhs.betalee.ccCallBlocker.ui.phone.LauncherBlockedPhoneListView");
			SharedPreferences sharedPreferences = preference.getSharedPreferences();
			
			if(sharedPreferences.getBoolean("hide_icon", false)){
				getPackageManager().setComponentEnabledSetting(launcherComponent,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}else{
				getPackageManager().setComponentEnabledSetting(launcherComponent,PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
			}
		}  else if (preference.getKey().equals("app_ver")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://download.example/app")));
		} else if (preference.getKey().equals("google_plus")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/app")));
		}
		
		else if (preference.getKey().equals("iapp_purchase")) {
			startActivity(new Intent(getApplicationContext(),PurchaseActivity.class));
		}
			
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref,
			String key) {
			// Turning enablephoneblocker on starts the service, and turning it off stops it.
			if (key.equals("enablephoneblocker")) {
			if (pref.getBoolean("enablephoneblocker", false)) {
				this.getApplicationContext().startService(new Intent(this.getApplicationContext(),CCBlockerService.class));
			} else {
				this.getApplicationContext().stopService(new Intent(this.getApplicationContext(),CCBlockerService.class));
			}
		} else if (key.equals("blockphoneclass")) {
			// The tel: code depends on the SIM operator code and the block class. For an unmatched
			// class each branch keeps its initial code, and a null or unmatched operator launches
			// nothing.
			String classes = pref.getString("blockphoneclass", "8");
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String simOperator = telephonyManager.getSimOperator();
			if (simOperator != null) {
				if (simOperator.equals("46000") || simOperator.equals("46002")) {
					String ussd = "tel:%23%2367%23";
					switch (Integer.parseInt(classes)) {
					case 1:
						ussd = "tel:**67*13810538911%23";
						break;
					case 2:
						ussd = "tel:**67*13701110216%23";
						break;
					case 4:
						ussd = "tel:**67*13800000000%23";
						break;
					case 8:
						ussd = "tel:%23%2367%23";
						break;
					}
					// ACTION_CALL starts the call directly instead of opening the dialer.
					Intent ccIntent = new Intent(Intent.ACTION_CALL);
					ccIntent.setData(Uri.parse(ussd));
					startActivity(ccIntent);
				} else if (simOperator.equals("46001")) {//UNCOM
					String ussd = "tel:*900";
					switch (Integer.parseInt(classes)) {
					case 1:
						ussd = "tel:*9013810538911";
						break;
					case 2:
						ussd = "tel:*9013701110216";
						break;
					case 4:
						ussd = "tel:*9013800000000";
						break;
					case 8:
						ussd = "tel:*900";
						break;
					}
					Intent ccIntent = new Intent(Intent.ACTION_CALL);
					ccIntent.setData(Uri.parse(ussd));
					startActivity(ccIntent);
				} else if (simOperator.equals("46003")) {

				}
			}
			// Summaries are refreshed even when no call was launched.
			updateSummaries();
		} else if (key.equals("enableservice")) {
			// This mirrors the enablephoneblocker branch for the enableservice key.
			if (pref.getBoolean("enableservice", false)) {
				this.getApplicationContext().startService(new Intent(this.getApplicationContext(),CCBlockerService.class));
			} else {
				this.getApplicationContext().stopService(new Intent(this.getApplicationContext(),CCBlockerService.class));
			}
		} else if (key.equals("networkblock")) {
			// Any change to networkblock, on or off, starts a PortalProbe on a new thread so its
			// network work stays off the UI thread. The result goes to NetworkBlockCallback for
			// this activity.
			RemoteConfigFetcher fetcher = new RemoteConfigFetcher();
			PortalProbe probe = new PortalProbe(fetcher,new NetworkBlockCallback(this));
			Thread thread = new Thread(probe);
			thread.start();
		}
	}
}
