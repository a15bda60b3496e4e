/*
 * Drives CCBlockerService under Robolectric: setUp empties the LiteOrm singleton, grants the phone
 * permissions, turns the blocker on and installs a "phone_msim" binder whose endCall records the
 * slot and then sets the call state back to idle. Each test stores rules or preferences, calls
 * start(), rings a number, then polls with await or until, which drain started services and run
 * the main looper, before checking records, notifications, overlay views, the call log or HTTP
 * posts.
 */
package zhs.betalee.ccCallBlocker;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.*;
import android.widget.TextView;

import com.android.internal.telephony.ITelephonyMSim;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.*;
import zhs.betalee.ccCallBlocker.service.*;
import zhs.betalee.ccCallBlocker.service.JobSchedulerServices.JobSchedulerService;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;

/** The blocking service's jobs, each run from CCBlockerService started as the app starts it; Robolectric is the phone. */
@RunWith(RobolectricTestRunner.class)
public class BlockingServiceTest {
    /**
     * Written by the fake binder's endCall and read by the test, hence a copy-on-write list.
     */
    private final List<Integer> endedSlots = new CopyOnWriteArrayList<>();
    /**
     * Started intents drained from the shadow but not yet claimed by take, so searching for one
     * class keeps other classes' intents.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * until idles this looper between polls, so work posted to the main thread, such as the idle
     * call state, runs while a test waits.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private Application app;
    private SharedPreferences prefs;
    private LiteOrm orm;
    private ShadowTelephonyManager phone;
    private ServiceController<CCBlockerService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Field f = LiteOrmProvider.class.getDeclaredField("liteOrm"); // a new database file for each test
        f.setAccessible(true);
        f.set(null, null);
        // Called after the reset, so getLiteOrm builds a fresh instance instead of returning the
        // previous test's.
        orm = LiteOrmProvider.getLiteOrm(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the flag is set before the service or BootReceiver reads
        // it.
        prefs.edit().putBoolean("enablephoneblocker", true).commit();
        phone = shadowOf(app.getSystemService(TelephonyManager.class));
        CCBlockerService.setBlockedRule(null);
        // The host's part: no "phone" binder, and "phone_msim" ends the ringing call.
        ShadowServiceManager.setServiceAvailability("phone", false);
        // The state change is posted rather than made inside endCall, so the phone stays ringing
        // until the main looper runs.
        Handler looper = new Handler(Looper.getMainLooper());
        ShadowServiceManager.addBinderService("phone_msim", ITelephonyMSim.class, new ITelephonyMSim.Stub() {
            @Override public boolean endCall(int slot) {
                endedSlots.add(slot);
                looper.post(() -> phone.setCallState(CALL_STATE_IDLE));
                return true;
            }
        });
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    private void start() {
        service = Robolectric.buildService(CCBlockerService.class).create().startCommand(0, 1);
    }

    private void ring(String number) {
        phone.setCallState(CALL_STATE_RINGING, number);
    }

    private void network(int type) {
        // A negative type means no active network, so NetworkUtils.isNetworkAvailable answers
        // false; any other type gives a connected network of that type, e.g. TYPE_MOBILE, which
        // isWifiConnected rejects.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private Intent take(Class<?> cls) {
        // The shadow hands each started intent out only once, so all new ones are first moved into
        // started.
        for (Intent it; (it = shadowOf(app).getNextStartedService()) != null; ) started.add(it);
        // Returning right after remove keeps the loop from going on over the changed list.
        for (Intent it : started) if (cls.getName().equals(it.getComponent().getClassName()) && started.remove(it)) return it;
        return null;
    }

    private void until(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is tested before each wait and the assertion fails on the 301st unmet
        // test, so a condition gets 300 waits of 20 ms, about 6 s, plus looper runs.
        for (int i = 0; !done.getAsBoolean(); i++, Thread.sleep(20), main.idle()) assertTrue(what, i < 300);
    }

    private Intent await(Class<?> cls) throws InterruptedException {
        Intent[] hit = new Intent[1];
        until(cls.getSimpleName(), () -> (hit[0] = take(cls)) != null);
        return hit[0];
    }

    /** Delivers DelCallLogNumber's start as the system would, and lets its six seconds pass. */
    private void deliver(Intent intent) {
        ServiceController<DelCallLogNumber> c = Robolectric.buildService(DelCallLogNumber.class, intent).create().startCommand(0, 1);
        // idleFor moves the looper's clock forward, so tasks delayed up to six seconds run without
        // real waiting.
        main.idleFor(Duration.ofSeconds(6));
        c.destroy();
    }

    private String blocked() {
        // Each record is its number followed by its rule text, joined with commas, e.g.
        // "13800138000[自定黑通配符]138*"; with no records the result is "".
        return orm.query(BlockedPhoneModel.class).stream().map(b -> b.getNumber() + b.getBlockedrule()).collect(Collectors.joining(","));
    }

    private List<String> notificationTitles() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))).collect(Collectors.toList());
    }

    /** Number-page lookups that ended unmarked: RemoteConfigFetcher logs each result. */
    private long lookups() {
        return ShadowLog.getLogsForTag("f").stream().filter(l -> l.msg.startsWith("false - null - null")).count();
    }

    private String overlayText() {
        StringBuilder text = new StringBuilder();
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Each window view that is a ViewGroup adds its direct children's texts, each followed by
        // '|', so an overlay reads like "[自定黑通配符]138*|…|中国移动|"; with no views left the result is
        // "".
        for (View v : wm.getViews())
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
                text.append(((TextView) ((ViewGroup) v).getChildAt(i)).getText()).append('|');
        return text.toString();
    }

    /** The phone's call log: a plain SQLite table behind the call_log authority. */
    public static class CallLogStore extends ContentProvider {
        private SQLiteDatabase db;
        @Override public boolean onCreate() {
            (db = SQLiteDatabase.create(null)).execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY, number, date, duration, type)");
            return true;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return db.query("calls", p, s, a, null, null, o); }
        @Override public Uri insert(Uri u, ContentValues v) { db.insert("calls", null, v); return u; }
        @Override public int delete(Uri u, String s, String[] a) { return db.delete("calls", s, a); }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return null; }
    }

    @Test
    public void blockRuleEndsCallRecordsNotifiesAndCleansCallLog() throws Exception {
        // Registers the store under the "call_log" authority that CallLog.Calls.CONTENT_URI names.
        Robolectric.buildContentProvider(CallLogStore.class).create("call_log");
        long now = System.currentTimeMillis();
        // Each row is {number, minutes before now, duration}: the blocked number fresh and empty,
        // fresh with 25, an hour old and empty, plus another number, so age, length and number
        // each spare one row.
        Object[][] calls = {{"13800138000", 1L, 0}, {"13800138000", 1L, 25}, {"13800138000", 60L, 0}, {"10086", 1L, 0}};
        for (Object[] c : calls) {
            ContentValues v = new ContentValues();
            v.put("number", (String) c[0]);
            v.put("date", now - 60000 * (Long) c[1]);
            v.put("duration", (Integer) c[2]);
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
        }
        orm.save(new RuleModel("138*", 10));
        start();

        ring("10086");
        // 10086 does not match 138*, so no call may be ended.
        assertTrue(endedSlots.isEmpty());
        ring("13800138000");
        // The blocked call's cleanup arrives as a DelCallLogNumber start, which deliver then runs.
        deliver(await(DelCallLogNumber.class));

        assertEquals(Collections.singletonList(1), endedSlots);
        assertEquals(CALL_STATE_IDLE, app.getSystemService(TelephonyManager.class).getCallState());
        assertEquals("13800138000[自定黑通配符]138*", blocked());
        assertEquals(1, NotificationHelper.getUnreadCount(app));
        assertTrue(notificationTitles().contains("已拦截:13800138000"));
        try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "_id")) {
            assertEquals(3, c.getCount()); // only the fresh zero-length entry of the blocked number is gone
            c.moveToFirst();
            assertEquals(25, c.getInt(c.getColumnIndex("duration")));
        }
    }

    @Test
    public void floatingWindowShowsRuleAndLocationThenHides() throws Exception {
        orm.save(new RuleModel("138*", 10));
        // The checks below expect the overlay to remain until at least 3000 ms of uptime have
        // passed.
        prefs.edit().putInt("silenttime_blocklist", 3).commit();
        start();
        long t0 = SystemClock.uptimeMillis();
        ring("13800138000");
        assertTrue(overlayText(), overlayText().startsWith("[自定黑通配符]138*|"));
        assertTrue(overlayText().endsWith("|中国移动|"));
        await(DelCallLogNumber.class);
        main.idle();
        assertTrue(SystemClock.uptimeMillis() - t0 >= 3000);
        assertEquals("", overlayText());
    }

    @Test
    public void storedNetRuleEndsCallRecordsItAndUploadsOffWifi() throws Exception {
        prefs.edit().putBoolean("networkblock", true).commit();
        orm.save(new NetRule("13912345678", "[网络]骚扰电话", null, null));
        // Mobile data counts as a network but not as Wi-Fi, the case in which the upload is
        // expected.
        network(ConnectivityManager.TYPE_MOBILE);
        start();
        ring("13912345678");
        Intent upload = await(UploadNetRules.class);
        assertEquals("13912345678", upload.getStringExtra("incoming_number"));
        deliver(await(DelCallLogNumber.class));
        assertEquals("13912345678[网络]骚扰电话", blocked());
        assertEquals(Collections.singletonList(1), endedSlots);

        // The upload stores the rule again, keeping its reason, so the next call is recorded too.
        Robolectric.buildIntentService(UploadNetRules.class, upload).create().handleIntent();
        until("saved", () -> orm.query(NetRule.class).get(0).getLastupdate() != null);
        BlockedPhoneModel first = orm.query(BlockedPhoneModel.class).get(0);
        first.setTimestamp(first.getTimestamp() - 60000); // a minute later, so it is no repeat
        orm.update(first);
        ring("13912345678");
        deliver(await(DelCallLogNumber.class));
        assertEquals("13912345678[网络]骚扰电话,13912345678[网络]骚扰电话", blocked());
    }

    @Test
    public void serverChanGetsEachBlockAndEveryCallOnIdle() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 on loopback lets the system pick a free port, read back for serverchan.url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Records each request as its path, a space and the URL-decoded body.
            posts.add(ex.getRequestURI().getPath() + " " + URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        System.setProperty("serverchan.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            String key = "0123456789abcdef0123456789abcdef";
            // sckey supplies the path segment; checkbox_sendallincomingcall asks for a post on
            // every call besides the one for each block.
            prefs.edit().putString("sckey", key).putBoolean("checkbox_sendallincomingcall", true).commit();
            orm.save(new RuleModel("138*", 10));
            start();
            ring("13800138000");
            deliver(await(DelCallLogNumber.class));
            // poll answers null after ten seconds without a post, which then fails the test.
            List<String> got = Arrays.asList(posts.poll(10, TimeUnit.SECONDS), posts.poll(10, TimeUnit.SECONDS));
            // Arrival order is not fixed; after sorting, the block post comes first because '['
            // sorts before '中' right after the shared "desp=* " prefix.
            Collections.sort(got);
            String path = "/" + key + ".send desp=* ";
            assertTrue(got.get(0), got.get(0).startsWith(path + "[自定黑通配符]138*。 \n\n* 中国移动。 \n\n* "));
            assertTrue(got.get(1), got.get(1).startsWith(path + "中国移动。 \n\n* "));
            assertTrue(got.get(0).endsWith("&text=13800138000") && got.get(1).endsWith("&text=13800138000"));
        } finally {
            System.clearProperty("serverchan.url");
            server.stop(0);
        }
    }

    @Test
    public void stickyRestartWithoutIntentRecordsNothingAndStops() {
        ServiceController<DelCallLogNumber> c = Robolectric.buildService(DelCallLogNumber.class).create();
        // A null intent is what the system passes when it restarts a sticky service after its
        // process died.
        c.get().onStartCommand(null, 0, 1);
        main.idleFor(Duration.ofSeconds(6));
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals("", blocked());
    }

    @Test
    public void missingPermissionNotifiesTurnsBlockerOffAndStops() {
        // Revokes one of the permissions setUp granted, before the service starts.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        start();
        assertFalse(prefs.getBoolean("enablephoneblocker", true));
        assertEquals(CCBlockerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(notificationTitles().contains("CC来电拦截"));
    }

    @Test
    public void jobBroadcastAndBootStartTheService() throws Exception {
        Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(null);
        await(CCBlockerService.class);
        // BootReceiver starts the service because setUp turned enablephoneblocker on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(CCBlockerService.class);
    }

    @Test
    public void updateRulesHelperDropsType13AndServiceReloads() {
        orm.save(new RuleModel("13900000000", 13));
        start();
        // Saved after start(), this allow rule is expected in getAllowRules only after the helper
        // has run.
        orm.save(new RuleModel("10010", 12));
        Robolectric.buildIntentService(UpdateRulesHelper.class, new Intent()).create().handleIntent();
        assertTrue(orm.query(new QueryBuilder<>(RuleModel.class).whereEquals("type", 13)).isEmpty());
        assertEquals("10010", CCBlockerService.getAllowRules().get(0).getRule());
    }

    @Test
    public void numberPageLookupOnlineAndAfterOfflineCallReportsNotMarked() throws Exception {
        prefs.edit().putBoolean("networkblock", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        start();
        ring("13912345678"); // online: RemoteConfigFetcher with NetworkBlockCallback
        until("lookup 1", () -> lookups() == 1);
        phone.setCallState(CALL_STATE_IDLE);
        network(-1);
        ring("13912345679"); // offline: DelayedNetworkCheck after the call
        // The network returns before the call ends, so the delayed check finds it reachable.
        network(ConnectivityManager.TYPE_MOBILE);
        phone.setCallState(CALL_STATE_IDLE);
        until("lookup 2", () -> lookups() == 2);
        ring("10086"); // a later short number skips the lookup, and is not retried either
        phone.setCallState(CALL_STATE_IDLE);
        Thread.sleep(1000);
        assertEquals(2, lookups());
        main.idle();
        // No rule is stored in this test, so nothing cleans the call log, uploads a rule or ends a
        // call.
        assertNull(take(DelCallLogNumber.class));
        assertNull(take(UploadNetRules.class));
        assertTrue(endedSlots.isEmpty());
    }
}
