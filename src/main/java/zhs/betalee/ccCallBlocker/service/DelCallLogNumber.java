/*
 * Runs after a call has been blocked. It records the number in the blocked-call table, may push a
 * remote notice, and updates the unread count and the local notification. Six seconds later it
 * deletes the matching recent call-log entries and stops itself. A rule text set on
 * CCBlockerService before the start is read once and then cleared. While the service runs, it also
 * listens on the EventBus for order models to save or delete, using one LiteOrm instance that is
 * obtained in onCreate and dropped in onDestroy.
 */
package zhs.betalee.ccCallBlocker.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.androideventbus.bean.DelOrderModel;
import zhs.betalee.ccCallBlocker.androideventbus.bean.RefreshEvent;
import zhs.betalee.ccCallBlocker.androideventbus.bean.ReloadEvent;
import zhs.betalee.ccCallBlocker.database.ContactLookup;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.BlockedPhoneModel;
import zhs.betalee.ccCallBlocker.liteorm.model.OrderModel;
import zhs.betalee.ccCallBlocker.permission.PermissionChecker;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;
import zhs.betalee.ccCallBlocker.util.ServerChanClient;

public class DelCallLogNumber extends Service {

    private LiteOrm database;

    /**
     * Strips non-digits from the blocked number and queries zero-duration calls from the last ten
     * minutes, newest first. It deletes each entry whose stripped number matches, is null or
     * empty, or has fewer than three digits. It returns without acting on a null context or
     * number, or when call-log read permission is missing on Android 6.0 and later.
     */
    private static void deleteRecentCallLog(Context context, String address) {
        if (context == null || address == null) {
            return;

        }
        // For example, "+1 (555) 010-0000" becomes "15550100000"; log numbers are normalised the
        // same way before the comparison.
        address = address.replaceAll("\\D", "");
        ContentResolver resolver = context.getContentResolver();
        String[] columns = new String[]{
                CallLog.Calls._ID,
                CallLog.Calls.DATE,
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE
        };

        int id;
        String phno;
        // "3 = 3" is always true, so calls of every type within the last ten minutes match
        String where = "(" + CallLog.Calls.TYPE + " = " + CallLog.Calls.INCOMING_TYPE
                + " OR 3 = 3)"
                + " AND " + CallLog.Calls.DURATION + " = 0"
                + " AND " + CallLog.Calls.DATE + " > " + (System.currentTimeMillis() - 10 * 60 * 1000);

        synchronized (columns) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            Cursor c = null;
            try {
                c = resolver.query(CallLog.Calls.CONTENT_URI, columns, where, null, CallLog.Calls.DATE + " DESC");

                if (c == null) {//添加null判断
                    return;
                }

                c.moveToFirst();
                do {


                    // A failure on one row is printed, and the loop goes on to the next row.
                    try {
                        id = c.getInt(c.getColumnIndex(CallLog.Calls._ID));
                        phno = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));//number

                        phno = phno == null ? null : phno.replaceAll("\\D", "");
                        Log.d("IN", address + ",LOG:" + phno);
                        if (phno == null || phno.isEmpty() || phno.length() < 3 || phno.equals(address)) {
                            where = CallLog.Calls._ID + "=" + id;
                            resolver.delete(CallLog.Calls.CONTENT_URI, where, null);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } while (c.moveToNext());

            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The database is fetched before registering, so events that reach saveOrder or deleteOrder
     * find it already set.
     */
    @Override
    public void onCreate() {
        database = LiteOrmProvider.getLiteOrm(getApplicationContext());
        EventBus.getDefault().register(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        database = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Context mContext = getApplicationContext();
        // A sticky restart after the process was killed delivers no intent, and records nothing.
        String incomingNumber = intent == null ? null : intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // This is the rule that matched the call; when it is null, nothing is recorded and only
        // the delayed call-log clean-up runs.
        String blockedRule = CCBlockerService.getBlockedRule();
        if (mContext != null && incomingNumber != null && blockedRule != null) {
            Log.d("ccblocker", "BlockCall!!!");

            QueryBuilder<BlockedPhoneModel> queryBuilder = new QueryBuilder<BlockedPhoneModel>(BlockedPhoneModel.class)
                    .whereEquals(BlockedPhoneModel.NUMBER, incomingNumber);
            ArrayList<BlockedPhoneModel> previousRecords = database.query(queryBuilder);
            BlockedPhoneModel record = new BlockedPhoneModel(incomingNumber, blockedRule, System.currentTimeMillis());
            // Skips saving and pushing when the last record returned for this number is under ten
            // seconds old. For example, with a last timestamp of 1,000,000 and a new one of
            // 1,009,000, the check fails because 1,010,000 is not below 1,009,000. The refresh,
            // unread count and notification below still run.
            if (previousRecords.size() <= 0 || previousRecords.get(previousRecords.size() - 1).getTimestamp() + 10 * 1000 < record.getTimestamp()) {
                database.save(record);
                pushBlockedNotice(mContext, record);
            }

            EventBus.getDefault().post(new RefreshEvent());
            // Clears the shared rule so that a later start without a new block does not record
            // this call again.
            CCBlockerService.setBlockedRule(null);
            NotificationHelper.setUnreadCount(mContext, NotificationHelper.getUnreadCount(mContext) + 1);
            NotificationHelper.notifyBlockedCall(mContext, incomingNumber, blockedRule);
        }
        new PermissionChecker(getApplicationContext()).hasPermissions();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Reads the number from the intent again, so a restart without an intent passes
                // null and the clean-up returns at once.
                deleteRecentCallLog(getApplicationContext(), intent == null ? null : intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
                EventBus.getDefault().post(new ReloadEvent());
                DelCallLogNumber.this.stopSelf();
            }
        }, 6000);
        return super.onStartCommand(intent, flags, startId);
    }

    @Subscribe
    public boolean saveOrder(OrderModel model) {
        if (model.getClass() != OrderModel.class) return false; // the bus also hands it the subclass beans
        // A non-negative result from save counts as success.
        return database.save(model) >= 0;
    }

    @Subscribe
    public boolean deleteOrder(DelOrderModel model) {
        database.delete(model);
        EventBus.getDefault().post(new ReloadEvent());
        return true;
    }

    /**
     * Sends a remote notice only when the record has a number and the stored push key has at least
     * 32 characters; both outcomes of the request are ignored.
     */
    private void pushBlockedNotice(Context context, BlockedPhoneModel model) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        String sckey = shared.getString("sckey", "");//获取推送密钥

        String title = model.getNumber();
        if (title == null || title.isEmpty()) {
            return;
        }

        // An unset key defaults to an empty string, so it never passes this length check.
        if (sckey.length() < 32) {
            return;
        }


        ServerChanClient.ResponseListener responseListener = new ServerChanClient.ResponseListener() {

            @Override
            public void onError(String error) {
            }

            @Override
            public void onSuccess(Object obj) {
            }
        };

        // The contact lookup uses the number without its country code, but the pushed text keeps
        // the full number. The location is looked up for the number alone, without the name.
        String contactName = ContactLookup.getContactName(context, NotificationHelper.stripCountryCode(title));
        if (contactName != null) {
            title = title + "-" + contactName;
        }

        // The request carries a text title and a body of three bullet lines: the matched rule, the
        // number's location and the formatted block time.
        HashMap<String, String> postValues = new HashMap<>();
        postValues.put("text", title);
        postValues.put("desp", "* "
                + model.getBlockedrule() + "。 \n\n* "
                + CCBlockerService.lookupLocation(context, model.getNumber()) + "。 \n\n* "
                + NotificationHelper.formatTime(context, model.getTimestamp(), true));

        ServerChanClient.getInstance(context, sckey).sendMessage(postValues, responseListener);

    }

}
