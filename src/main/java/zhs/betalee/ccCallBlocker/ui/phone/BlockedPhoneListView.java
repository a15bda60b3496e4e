/*
 * Shows the log of blocked calls kept by CCCallProvider, highest row id first, and lets the user
 * add rules, clear the log, or act on a single entry. loadBlockedPhones reads the provider into a
 * list held by the adapter, and refreshList swaps a fresh list in. That reload runs on resume, on
 * each RefreshEvent from EventBus and after every delete made here. Tapping an entry marks it
 * read, looks up the number's location and offers to call or delete it. onPostCreate restarts
 * blocking when enabled and queues two background tasks on the service's executor; onDestroy
 * cancels the first and unregisters from EventBus.
 */
package zhs.betalee.ccCallBlocker.ui.phone;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.Bmob;

import java.util.ArrayList;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.androideventbus.bean.RefreshEvent;
import zhs.betalee.ccCallBlocker.database.CCCallProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.BlockedPhoneListViewModel;
import zhs.betalee.ccCallBlocker.liteorm.model.BlockedPhoneModel;
import zhs.betalee.ccCallBlocker.permission.PermissionChecker;
import zhs.betalee.ccCallBlocker.ui.AddressFormInbox;
import zhs.betalee.ccCallBlocker.ui.adapter.BlockedPhoneAdapter;
import zhs.betalee.ccCallBlocker.ui.phone.BaseActivity.PhoneBaseActivity;
import zhs.betalee.ccCallBlocker.ui.setting.Settings;
import zhs.betalee.ccCallBlocker.util.AppVersionQuery;
import zhs.betalee.ccCallBlocker.util.ClipboardHelper;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;
import zhs.betalee.ccCallBlocker.util.RemoteConfigFetcher;
import zhs.betalee.ccCallBlocker.util.StringDecoder;
import zhs.betalee.ccCallBlocker.util.UrlVersionSync;
import zhs.betalee.ccCallBlocker.util.location.PhoneLocator;

public class BlockedPhoneListView extends PhoneBaseActivity {
    /**
     * Assigned in onPostCreate and used by the item click to look up a number's location; cleared
     * in onDestroy.
     */
    private PhoneLocator phoneLocator;
    private ListView listView;
    private BlockedPhoneAdapter adapter;
    /**
     * Holds only the version query submitted in onPostCreate, so onDestroy can cancel it;
     * cancel(false) lets a task that has already started run to its end.
     */
    private Future pendingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d);
        setTitle(R.string.c_);

        // The ListView shows the empty view in place of the list whenever the adapter has no
        // items, for example right after the log is cleared.
        listView = findViewById(android.R.id.list);
        TextView emptyView = findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new ItemClickListener());

        // The first load is a provider query on the main thread; later reloads go through
        // refreshList, which needs this adapter field to be set.
        adapter = new BlockedPhoneAdapter(getApplicationContext(),
                loadBlockedPhones(), listView);
        listView.setAdapter(adapter);

        final ImageButton supportButton = findViewById(R.id.i);
        supportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ClipboardHelper(getApplicationContext());
                // Text and link for the support button come from the "ver" preferences, falling
                // back to the built-in defaults when those keys are absent.
                SharedPreferences prefs = getSharedPreferences("ver", Context.MODE_PRIVATE);
                String zhi_parse = prefs.getString("zhi_parse", "https://ds.alipay.com/?from=mobilecodec&scheme=alipays%3A%2F%2Fplatformapi%2Fstartapp%3FsaId%3D10000007%26clientVersion%3D3.7.0.0718%26qrcode%3Dhttps%253A%252F%252Fqr.alipay.com%252FQR_CODE_PLACEHOLDER%253F_s%253Dweb-other");
                String zhi_desc = prefs.getString("zhi_desc", "[CC来电拦截]支付宝领红包。请支持CC数据服务器的支出，打开最新版支付宝就能领取！PLACEHOLDER_CODE[吱口令]");
                Toast.makeText(getApplication(), zhi_desc, Toast.LENGTH_SHORT).show();
                // ACTION_VIEW hands the parsed link to whatever app handles its scheme;
                // startActivity throws ActivityNotFoundException if none does.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(zhi_parse)));
            }
        });

        // Pairs with the unregister in onDestroy; while registered, each posted RefreshEvent
        // reloads the list.
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.a, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // After these references are cleared, refreshList would fail on the null adapter, so the
        // EventBus unregister below is needed to stop further reloads.
        listView.setAdapter(null);
        listView = null;
        adapter = null;
        phoneLocator = null;
        if (pendingTask != null) {
            pendingTask.cancel(false);
            pendingTask = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens Settings directly, yet the event still goes to super so
        // default key handling also runs.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            startActivity(new Intent(getApplicationContext(), Settings.class));
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        // dialog and listener stay null for items that need no sheet; the check after the switch
        // shows a sheet only when a case built one.
        com.cocosw.bottomsheet.BottomSheet.Builder dialog = null;
        DialogInterface.OnClickListener listener = null;
        switch (item.getItemId()) {
            // The up button closes the screen and returns at once, skipping the sheet check and
            // super.
            case android.R.id.home:
                finish();
                return true;
            case R.id.c:
                dialog = new com.cocosw.bottomsheet.BottomSheet.Builder(this);
                dialog.title("添加规则");
                dialog = dialog.sheet(R.menu.b);
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Mode 0 opens the rule editor for a new rule; the other choice opens
                            // AddressFormInbox.
                            case R.id.o:
                                Intent i = new Intent(getApplicationContext(), PhoneEditRules.class);
                                Bundle b = new Bundle();
                                b.putInt("Mode", 0);
                                i.putExtras(b);
                                startActivity(i);
                                break;
                            case R.id.j:
                                i = new Intent(getApplicationContext(), AddressFormInbox.class);
                                startActivity(i);
                                break;
                        }
                    }
                };
                break;
            case R.id.d:
                dialog = new com.cocosw.bottomsheet.BottomSheet.Builder(this);
                dialog.grid();
                dialog.title("清空列表");
                dialog = dialog.sheet(R.menu.c);
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case R.id.l:
                                // With no selection this deletes every row of the blocked-call
                                // log; refreshList then loads the empty result so the empty view
                                // appears.
                                getContentResolver().delete(CCCallProvider.CONTENT_URI, null, null);
                                refreshList();
                                break;
                        }
                    }
                };
                break;
            case R.id.e:
                i = new Intent(getApplicationContext(), Settings.class);
                startActivity(i);
                break;
        }

        if (dialog != null) {
            dialog.listener(listener);
            dialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only when the service is not running and "enablephoneblocker" is true is the custom boot
        // action broadcast; with the preference off or absent (default false) nothing is sent.
        if (!CCBlockerService.isStarted()) {
            boolean isBlockerEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getBoolean("enablephoneblocker", false);
            if (isBlockerEnabled) {
                sendBroadcast(new Intent().setAction("cccallblocker.intent.action.BOOT_COMPLETED"));
            }
        }

        // The unread counter kept by NotificationHelper is reset to zero each time the screen is
        // created.
        NotificationHelper.setUnreadCount(getApplicationContext(), 0);

        RemoteConfigFetcher fetcher = new RemoteConfigFetcher();
        Context appContext = getApplicationContext();
        // The callback receives whether a newer version exists, its change log and its version
        // text; a notification is posted only when hasUpdate is true, so version text 2.0 gives
        // "发现新版本:2.0".
        RemoteConfigFetcher.CheckCallback callback = (hasUpdate, changeLog, versionString) -> {
            if (hasUpdate) {
                NotificationHelper.showLinkNotification(
                        getApplicationContext(), "发现新版本:" + versionString);
            }
        };
        SharedPreferences verPrefs = appContext.getSharedPreferences("ver", Context.MODE_PRIVATE);
        SharedPreferences.Editor verEditor = verPrefs.edit();
        // The user agent is saved to "ver" with apply(), which writes in the background, before
        // the query is queued with the same preferences and editor.
        verEditor.putString("useragent", RemoteConfigFetcher.getUserAgent(appContext));
        verEditor.apply();
        // Bmob is initialized with a decoded key and the channel "fir" before each of the two
        // tasks is queued.
        Bmob.initialize(appContext,
                new String(StringDecoder.decode("MjlhMGFjM2E2OTg1ZDU3NmMxYmZiNWM3YWZmYTIyZmU=")), "fir");
        pendingTask = CCBlockerService.getExecutor().submit(
                new AppVersionQuery(fetcher, verPrefs, verEditor, appContext, callback));

        Context syncContext = getApplicationContext();
        SharedPreferences syncPrefs = syncContext.getSharedPreferences("ver", Context.MODE_PRIVATE);
        SharedPreferences.Editor syncEditor = syncPrefs.edit();
        Bmob.initialize(syncContext,
                new String(StringDecoder.decode("MjlhMGFjM2E2OTg1ZDU3NmMxYmZiNWM3YWZmYTIyZmU=")), "fir");
        // Shares the fetcher with the version query but gets its own editor on the same "ver"
        // file; its Future is not kept, so onDestroy cannot cancel it.
        CCBlockerService.getExecutor().submit(new UrlVersionSync(fetcher, syncPrefs, syncEditor));

        phoneLocator = PhoneLocator.getInstance(getApplicationContext());

        // Permission requests go out on each creation, after both background tasks are queued.
        new PermissionChecker(this).requestPermissions();

        // On Android 7.0 (N) and later a sheet suggests installing a separate build; its only
        // handled choice opens a store page in a viewer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            com.cocosw.bottomsheet.BottomSheet.Builder dialog = new com.cocosw.bottomsheet.BottomSheet.Builder(this);
            dialog.grid();
            dialog.title("请安装使用《CC来电拦截N+》新版本");
            dialog = dialog.sheet(R.menu.e);
            dialog.listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case R.id.l:
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.coolapk.com/apk/zhs.betale.ccCallBlockerN")));
                            break;
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        // Reloading on every resume picks up rows added or removed while the screen was hidden.
        refreshList();
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification posted under the id R.string.notify_content; any failure is
            // ignored so it cannot stop onResume.
            nm.cancel(R.string.notify_content);
        } catch (Exception e) {
        }

        super.onResume();
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the event is posted from it, so
     * the reload never runs inside the poster's call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void refreshBlockedPhoneList(RefreshEvent event) {
        refreshList();
        Log.d("ccblocker", "refreshBlockedPhoneListView");
    }

    /**
     * Replaces the whole adapter list with a fresh query instead of patching it, then redraws; it
     * touches the adapter, so it runs on the main thread.
     */
    private void refreshList() {
        adapter.replaceItems(loadBlockedPhones());
        adapter.notifyDataSetChanged();
    }

    /**
     * Queries every column sorted by _id descending, so the highest id comes first. A null cursor
     * gives an empty list; an empty cursor also gives an empty list, and any cursor is closed once
     * read.
     */
    private ArrayList<BlockedPhoneModel> loadBlockedPhones() {
        Cursor cursor = getContentResolver().query(CCCallProvider.CONTENT_URI, null, null, null,
                "_id desc");
        ArrayList<BlockedPhoneModel> blockedPhones = new ArrayList<BlockedPhoneModel>(0);
        if (cursor != null) {
            blockedPhones = new ArrayList<BlockedPhoneModel>(cursor.getCount());
            if (cursor.moveToFirst()) {
                // Column indexes are looked up once and passed to each row model.
                int idColumn = cursor.getColumnIndex("_id");
                int numberColumn = cursor.getColumnIndex(BlockedPhoneModel.NUMBER);
                int timestampColumn = cursor.getColumnIndex(BlockedPhoneModel.TIMESTAMP);
                int blockedRuleColumn = cursor.getColumnIndex(BlockedPhoneModel.BLOCKEDRULE);
                int statusColumn = cursor.getColumnIndex(BlockedPhoneModel.STATUS);

                // The first model is built before the loop; each pass adds the current model, then
                // moves on and builds the next, so a cursor of three rows yields three models in
                // sort order.
                BlockedPhoneListViewModel model = new BlockedPhoneListViewModel(cursor, idColumn, numberColumn,
                        timestampColumn, blockedRuleColumn, statusColumn);
                while (true) {
                    blockedPhones.add(model);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                    model = new BlockedPhoneListViewModel(cursor, idColumn, numberColumn,
                            timestampColumn, blockedRuleColumn, statusColumn);
                }
            }
            cursor.close();
        }

        return blockedPhones;
    }

    private final class ItemClickListener implements
            AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent,
                                View view,
                                final int position,
                                final long id) {
            // The entry is taken from the adapter's current list by position, so it matches the
            // tapped row as long as the list was not reloaded in between.
            final BlockedPhoneModel model = adapter.getEntry(position);
            // The number is shown and dialed with its country code stripped by NotificationHelper.
            final String number = NotificationHelper.stripCountryCode(model.getNumber());
            // An unread entry is marked read both in memory and in the provider row with the same
            // id, then the list is redrawn; read entries skip the write.
            if (model.getStatus() == BlockedPhoneModel.STATUS_UNREAD) {
                model.setStatus(BlockedPhoneModel.STATUS_READ);

                ContentValues cv = new ContentValues();
                cv.put(BlockedPhoneModel.STATUS, BlockedPhoneModel.STATUS_READ);
                getContentResolver().update(ContentUris.withAppendedId(CCCallProvider.CONTENT_URI, model.getId()), cv, null, null);
                adapter.notifyDataSetChanged();
            }

            // The location lookup runs only for a non-empty number; otherwise the title is the
            // number, two spaces and an empty string.
            String location = (number != null && !number.isEmpty()) ? phoneLocator.lookup(number) : "";
            com.cocosw.bottomsheet.BottomSheet.Builder dialog = new com.cocosw.bottomsheet.BottomSheet.Builder(BlockedPhoneListView.this);
            dialog.grid();
            dialog.title(number + "  " + location);
            dialog = dialog.sheet(R.menu.d);
            dialog.listener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case R.id.k:
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + number));
                            // ACTION_CALL dials at once, so it starts only below Android 6.0 (M),
                            // which has no runtime permission check, or when CALL_PHONE is
                            // granted; otherwise the tap does nothing.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                    getApplicationContext().checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                startActivity(intent);
                            }
                            break;
                        case R.id.m:
                            // Deletes only this entry's row by its id, then reloads the list.
                            getContentResolver().delete(ContentUris.withAppendedId(CCCallProvider.CONTENT_URI, model.getId()), null, null);
                            refreshList();
                            break;
                    }
                }
            });
            dialog.show();
        }
    }
}
