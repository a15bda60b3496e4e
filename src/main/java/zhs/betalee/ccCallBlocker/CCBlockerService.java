/*
 * Blocks unwanted incoming calls from a foreground service. onStartCommand loads block, allow and
 * silent rules and starts an IncomingCallListener. The static blockIncomingCall methods check
 * CallFilter and mute the ringer, then on an executor thread wait out any silence time, end the
 * call and post a ContextEvent whose handler unmutes the ringer. Handles, rules and the executor
 * sit in static fields shared by these helpers and the instance, and onDestroy and onTaskRemoved
 * reset them.
 */
package zhs.betalee.ccCallBlocker;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.ITelephonyMSim;
import com.litesuits.go.SmartExecutor;
import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.logging.core.EventLogger;
import com.overlay.floating.window.view.FloatingView;
import com.overlay.floating.window.view.FloatingView.FloatingViewBuilder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import zhs.betalee.ccCallBlocker.androideventbus.bean.ReloadEvent;
import zhs.betalee.ccCallBlocker.event.BlockedCallEvent;
import zhs.betalee.ccCallBlocker.event.CallEndEvent;
import zhs.betalee.ccCallBlocker.event.ContextEvent;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.permission.PermissionChecker;
import zhs.betalee.ccCallBlocker.service.DelCallLogNumber;
import zhs.betalee.ccCallBlocker.service.JobSchedulerServices.JobSchedulerService;
import zhs.betalee.ccCallBlocker.util.CallFilter;
import zhs.betalee.ccCallBlocker.util.location.PhoneLocator;

/**
 * Main class for CallBlocker is able to distinguish state of incoming calls and act.
 */
public class CCBlockerService extends Service {

    /**
     * These fields are static so the static helpers can reach what the running instance set up;
     * most are filled in onStartCommand or lazily, then nulled on teardown.
     */
    private static ITelephony telephony;
    private static AudioManager audioManager;
    private static int silentTime;
    private static CCBlockerService instance;
    private static IncomingCallListener phoneStateListener;
    private static FloatingView floatingView;
    private static PhoneLocator phoneLocator;
    private static ArrayList<RuleModel> blockRules;
    private static ArrayList<RuleModel> allowRules;
    private static ArrayList<RuleModel> silentRules;
    private static SmartExecutor executor;
    private static String blockedRule;
    /**
     * Once an end-call path throws its disabling exception, the matching flag becomes false and
     * that path is skipped until the process restarts, because teardown does not reset these
     * flags.
     */
    private static boolean endCallSupported = true;
    private static boolean endCallMSimSupported = true;

    private boolean started = false;

    /**
     * Returns the internal ITelephony proxy, or null. It tries the binder lookup by service name
     * first, and only if that throws does it invoke the hidden getITelephony on TelephonyManager
     * by reflection. Failures are printed, not thrown.
     */
    public static ITelephony getTelephony(Context context) {
        try {
            return ITelephony.Stub.asInterface(ServiceManager.getService("phone"));
        } catch (Exception e) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                Class<?> telephonyClass = telephonyManager.getClass();
                Method getITelephony = telephonyClass.getDeclaredMethod("getITelephony");
                getITelephony.setAccessible(true);
                return (ITelephony) getITelephony.invoke(telephonyManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            e.printStackTrace();
        }
        return null;
    }

    public static synchronized void setBlockedRule(String value) {
        blockedRule = value;
    }

    public static boolean isStarted() {
        return instance != null && instance.started;
    }

    /**
     * Returns false without acting when the enablephoneblocker preference is off (default false),
     * when on API 21+ the audio mode shows a call in progress, or when CallFilter does not match.
     * A true result means the mute and hang-up were queued, not that they succeeded.
     */
    public static boolean blockIncomingCall(final Context context, final String incomingNumber) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!pref.getBoolean("enablephoneblocker", false)) return false;

        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= 21 && audioManager.getMode() == AudioManager.MODE_IN_CALL) {
            return false;
        }
        if (blockRules == null || allowRules == null) {
            loadRules(context);
        }
        if (!CallFilter.shouldBlock(context, pref, incomingNumber, allowRules, blockRules, silentRules)) {
            return false;
        }

        silenceRinger();

        // A positive value sends a BlockedCallEvent, which shows the floating window. With the
        // default 0 no window is shown and the call is ended without delay.
        final int silenceTime = pref.getInt("silenttime_blocklist", 0);
        if (silenceTime > 0) {
            EventBus.getDefault().post(new BlockedCallEvent(incomingNumber, blockedRule, silenceTime));
        }

        silentTime = 0;

        // endCall and more operation maybe block UI, we put it to a background thread
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean blockSuccess = false;
                boolean blockMSimSuccess = false;
                try {
                    // A fresh proxy is fetched for every blocked call, unlike
                    // blockIncomingCallCached, which reuses the static one.
                    ITelephony iTelephony = getTelephony(context);
                    // let the call ring silently for the configured time before hanging up
                    if (silenceTime > 0) {
                        // Example: a silenttime_blocklist of 5 makes this background thread sleep
                        // 5 * 1000 = 5000 ms.
                        SystemClock.sleep(silenceTime * 1000);
                    }
                    if (iTelephony != null) {
                        blockSuccess = endCall(iTelephony);
                    } else {
                        // On this path the command's outcome is not inspected, so blockSuccess
                        // stays false.
                        Process process = Runtime.getRuntime().exec("service call phone 5 \n");
                        process.waitFor();
                        process.destroy();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    // The multi-SIM attempt and the ContextEvent run even after an exception or a
                    // successful endCall, so onCallEnded still gets to restore the ringer.
                    blockMSimSuccess = endCallMSim(context);
                    EventBus.getDefault().post(new ContextEvent(context));
                }

                // The call-log cleanup service starts only when a hang-up path reported success,
                // and the number goes in the incoming_number extra.
                if (blockSuccess || blockMSimSuccess) {
                    Intent intent = new Intent(context, DelCallLogNumber.class);
                    intent.putExtra("incoming_number", incomingNumber);
                    context.startService(intent);
                }
            }
        });
        return true;
    }

    /**
     * First tries the plain endCall and prints any exception. While endCallSupported holds, it
     * then tries endCallForSubscriber with 1, 2 and 0 in that order and returns true on the first
     * success; if all return false, the plain result is returned. A RemoteException clears the
     * flag, and other exceptions reach the caller.
     */
    public static boolean endCall(ITelephony iTelephony) {
        boolean result = false;
        try {
            result = iTelephony.endCall();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (endCallSupported) {
            try {
                if (iTelephony.endCallForSubscriber(1)) {
                    return true;
                }
                if (iTelephony.endCallForSubscriber(2)) {
                    return true;
                }
                if (iTelephony.endCallForSubscriber(0)) {
                    return true;
                }
            } catch (RemoteException re) {
                // not supported on this device, don't try it again
                endCallSupported = false;
                re.printStackTrace();
            }
        }
        return result;
    }

    /**
     * When no executor exists, before onCreate or after teardown, a new SmartExecutor is made for
     * this call and not stored.
     */
    public static SmartExecutor getExecutor() {
        if (executor != null) {
            return executor;
        }
        return new SmartExecutor();
    }

    /**
     * Asks the phone_msim binder to end the call with argument 1, then 0. Only if that throws, for
     * example when the service is missing, is getITelephonyMSim reached by reflection and its
     * endCall(int) tried the same way. Reflection failures disable this method for the process,
     * and other runtime exceptions are only printed.
     */
    public static boolean endCallMSim(final Context context) {
        if (endCallMSimSupported) {
            try {
                ITelephonyMSim telephonyMSim = ITelephonyMSim.Stub.asInterface(ServiceManager.getService("phone_msim"));
                if (telephonyMSim.endCall(1)) {
                    return true;
                }
                if (telephonyMSim.endCall(0)) {
                    return true;
                }
            } catch (Exception e) {
                TelephonyManager telephonyManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    Method iTelephonyMSimMethod = telephonyManager.getClass().getDeclaredMethod("getITelephonyMSim");
                    iTelephonyMSimMethod.setAccessible(true);
                    Object iTelephonyMSimObject = iTelephonyMSimMethod.invoke(telephonyManager);
                    Method endCallMethod = iTelephonyMSimObject.getClass().getMethod("endCall", int.class);
                    endCallMethod.setAccessible(true);
                    Object endCallResult = endCallMethod.invoke(iTelephonyMSimObject, 1);
                    // A non-Boolean result skips the second attempt and the method returns false.
                    if (endCallResult instanceof Boolean) {
                        if ((boolean) endCallResult) {
                            return true;
                        }
                        endCallResult = endCallMethod.invoke(iTelephonyMSimObject, 0);
                        if (endCallResult instanceof Boolean && (boolean) endCallResult) {
                            return true;
                        }
                    }
                } catch (NoSuchMethodException exception) {
                    // some phones might not have this method
                    endCallMSimSupported = false;
                    exception.printStackTrace();
                } catch (InvocationTargetException exception) {
                    endCallMSimSupported = false;
                    exception.printStackTrace();
                } catch (IllegalAccessException exception) {
                    endCallMSimSupported = false;
                    exception.printStackTrace();
                } catch (RuntimeException exception) {
                    // Such as a null getITelephonyMSim result; caught so the caller still posts its end event.
                    exception.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Same flow as blockIncomingCall, but it skips the enablephoneblocker check and the lazy rule
     * load and passes whatever lists are held. It reuses the static telephony proxy, fetching it
     * once if null.
     */
    public static boolean blockIncomingCallCached(final Context context, final String incomingNumber) {
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= 21 && audioManager.getMode() == AudioManager.MODE_IN_CALL) {
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (!CallFilter.shouldBlock(context, pref, incomingNumber, allowRules, blockRules, silentRules)) {
            return false;
        }

        silenceRinger();

        final int silenceTime = pref.getInt("silenttime_blocklist", 0);
        if (silenceTime > 0) {
            EventBus.getDefault().post(new BlockedCallEvent(incomingNumber, blockedRule, silenceTime));
        }

        // endCall and more operation maybe block UI, we put it to a background thread
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean blockSuccess = false;
                boolean blockMSimSuccess = false;
                try {
                    if (telephony == null) {
                        telephony = getTelephony(context);
                    }
                    // let the call ring silently for the configured time before hanging up
                    if (silenceTime > 0) {
                        SystemClock.sleep(silenceTime * 1000);
                    }
                    if (telephony != null) {
                        blockSuccess = endCall(telephony);
                    } else {
                        Process process = Runtime.getRuntime().exec("service call phone 5 \n");
                        process.waitFor();
                        process.destroy();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    blockMSimSuccess = endCallMSim(context);
                    EventBus.getDefault().post(new ContextEvent(context));
                }

                if (blockSuccess || blockMSimSuccess) {
                    Intent intent = new Intent(context, DelCallLogNumber.class);
                    intent.putExtra("incoming_number", incomingNumber);
                    context.startService(intent);
                }
            }
        });
        return true;
    }

    public static synchronized String getBlockedRule() {
        return blockedRule;
    }

    /**
     * The locator is created on first use and cleared on teardown, so the next lookup recreates
     * it.
     */
    public static String lookupLocation(Context context, String number) {
        if (phoneLocator == null) {
            phoneLocator = PhoneLocator.getInstance(context);
        }
        return phoneLocator.lookup(number);
    }

    /**
     * Builds the notification through the old public-field API, with an icon and a custom
     * RemoteViews layout; both this service and InnerService use it.
     */
    private static Notification buildNotification(Context context) {
        Notification notice = new Notification();
        notice.icon = R.drawable.g;
        notice.contentView = new RemoteViews(context.getPackageName(), R.layout.p);
        return notice;
    }

    public static ArrayList<RuleModel> getAllowRules() {
        return allowRules;
    }

    public static void hideFloatingView() {
        if (floatingView != null) {
            floatingView.hide();
        }
    }

    /**
     * Replaces all three static rule lists with fresh queries, picking rows by KEY_TYPE: 10 into
     * blockRules, 12 into allowRules and 14 into silentRules. Locking on the class keeps
     * concurrent reloads from overlapping.
     */
    private static synchronized void loadRules(Context context) {
        LiteOrm liteOrm = LiteOrmProvider.getLiteOrm(context);
        blockRules = liteOrm.query(
                new QueryBuilder(RuleModel.class).
                        whereEquals(RuleModel.KEY_TYPE, 10));
        allowRules = liteOrm.query(
                new QueryBuilder(RuleModel.class).
                        whereEquals(RuleModel.KEY_TYPE, 12));
        silentRules = liteOrm.query(
                new QueryBuilder(RuleModel.class).
                        whereEquals(RuleModel.KEY_TYPE, 14));
        EventLogger.log("refreshServiceRules");
    }

    /**
     * Promotes itself to foreground with the same id, R.string.d, as CCBlockerService, then stops
     * itself at once; onDestroy drops its foreground state.
     */
    public static class InnerService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(R.string.d, CCBlockerService.buildNotification(this));
            stopSelf();
        }

        @Override
        public void onDestroy() {
            stopForeground(true);
            super.onDestroy();
        }
    }

    @TargetApi(23)
    @SuppressWarnings("deprecation")
    private static void silenceRinger() {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        audioManager.setStreamMute(AudioManager.STREAM_RING, true);
                    } else {
                        try {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        started = false;
        CCBlockerService.instance = this;
        executor = new SmartExecutor();
        EventBus.getDefault().register(this);

        if (!started) {
            // From API 18 through 24 inclusive, the custom notification is shown and InnerService
            // starts with the same id. Outside that range an empty Notification is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                startForeground(R.string.d, buildNotification(this));
                startService(new Intent(getApplicationContext(), InnerService.class));
            } else {
                startForeground(R.string.d, new Notification());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobSchedulerService.scheduleJob(getApplicationContext());
            }
        }
        // init phone number location lookup service
        lookupLocation(getApplicationContext(), "13899990000");
    }

    /**
     * Stops call-state callbacks and nulls the static state, so later static calls start over:
     * rules reload lazily and getExecutor returns throwaway executors. The capability flags and
     * blockedRule keep their values.
     */
    @Override
    public void onDestroy() {
        try {
            if (phoneStateListener != null) {
                TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneStateListener = null;
            }
            EventLogger.log("CCBlockerService:onDestroy");
        } catch (Exception e) {
            e.printStackTrace();
        }
        started = false;
        blockRules = null;
        allowRules = null;
        silentRules = null;
        phoneLocator = null;
        silentTime = 0;
        audioManager = null;
        telephony = null;
        CCBlockerService.instance = null;
        recentNumbers = null;
        recentCalls = null;
        EventBus.getDefault().unregister(this);
        executor = null;
        floatingView = null;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Same teardown as onDestroy, run when the app's task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (phoneStateListener != null) {
                TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneStateListener = null;
            }
            EventLogger.log("CCBlockerService:onTaskRemoved");
        } catch (Exception e) {
            e.printStackTrace();
        }
        started = false;
        blockRules = null;
        allowRules = null;
        silentRules = null;
        phoneLocator = null;
        silentTime = 0;
        audioManager = null;
        telephony = null;
        CCBlockerService.instance = null;
        recentNumbers = null;
        recentCalls = null;
        EventBus.getDefault().unregister(this);
        executor = null;
        floatingView = null;
        stopForeground(true);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Runs on the main thread because it adds a view to the window manager. The view is built even
     * when the number is empty, and later events only refresh its rule, timestamp, location and
     * duration. Example: a silence time of 4 gives a duration of 4 * 1000 = 4000 ms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showFloatingWindow(BlockedCallEvent event) {
        if (floatingView == null) {
            FloatingViewBuilder builder = new FloatingViewBuilder();
            builder.context = getApplicationContext();
            floatingView = builder.build();
        }
        if (event.getNumber() == null || event.getNumber().isEmpty()) {
            return;
        }
        final String location = lookupLocation(getApplicationContext(), event.getNumber());
        floatingView.setBlockedRule(event.getBlockedRule());
        floatingView.setTimestamp(System.currentTimeMillis());
        floatingView.setLocation(location);
        floatingView.duration = (int)event.getSilenceTime() * 1000;
        // attach the view to the window only once
        if (!floatingView.isShowing) {
            floatingView.isShowing = true;
            floatingView.windowManager.addView(floatingView.rootView, floatingView.layoutParams);
            floatingView.onShown();
        }
    }

    private static HashMap<String, Long> recentNumbers;
    private static HashMap<String, Long> recentCalls;

    /**
     * EventBus's default posting mode runs this reload on the thread that posted the ReloadEvent.
     */
    @Subscribe
    public void refreshRules(ReloadEvent event) {
        loadRules(getApplicationContext());
    }

    /**
     * The hang-up task posts this event, so it runs on that executor thread and may sleep. After
     * 500 ms it unmutes the ring stream under the same normal-ringer condition and API split as
     * silenceRinger. If audioManager was cleared, it is refetched from the event's context.
     */
    @Subscribe
    public void onCallEnded(final ContextEvent event) {
        if (audioManager == null) {
            audioManager = (AudioManager) event.context.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            SystemClock.sleep(500);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                audioManager.setStreamMute(AudioManager.STREAM_RING, false);
            } else {
                try {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Re-queues the mute for each CallEndEvent and relies on audioManager being set.
     */
    @Subscribe
    public void onSilenceRequested(CallEndEvent event) {
        silenceRinger();
    }

    /**
     * Rules reload on every start command. Only the first command for this instance sets up the
     * listener, the telephony and audio handles, the recent maps and the floating view.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        PermissionChecker permissionChecker = new PermissionChecker(getApplicationContext());
        permissionChecker.hasPermissions();

        Context context = getApplicationContext();

        loadRules(context);

        if (!started) {
            started = true;
            // A listener left in the static field by an earlier instance is unregistered first, so
            // call-state callbacks do not arrive twice.
            if (phoneStateListener != null) {
                TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneStateListener = null;
            }
            telephony = getTelephony(getApplicationContext());
            audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            silentTime = 0;
            phoneStateListener = new IncomingCallListener(getApplicationContext());
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            recentNumbers = new HashMap<>();
            recentCalls = new HashMap<>();
            FloatingViewBuilder builder = new FloatingViewBuilder();
            builder.context = getApplicationContext();
            floatingView = builder.build();
        }
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }
}
