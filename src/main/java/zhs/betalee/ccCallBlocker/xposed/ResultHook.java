package zhs.betalee.ccCallBlocker.xposed;

import android.os.AsyncResult;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import zhs.betalee.ccCallBlocker.util.CallFilter;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;

/**
 * Runs before the notifier handles a new ringing connection. A number that matches a block rule
 * and no allow rule is hung up, and the original method is skipped so the phone never rings.
 */
public class ResultHook extends XC_MethodHook {

    private final CallHandlerHook hook;

    public ResultHook(CallHandlerHook hook) {
        this.hook = hook;
    }

    @Override
    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
        // The connection belongs to the phone's class loader, so it is reached by reflection.
        Object connection = ((AsyncResult) param.args[0]).result;
        if (connection == null) return;
        String number = NotificationHelper.stripCountryCode(
                (String) XposedHelpers.callMethod(connection, "getAddress"));
        if (number == null || !CallFilter.matchesRule(number, hook.blockRules)
                || CallFilter.matchesRule(number, hook.allowRules)) return;
        if (hook.phoneUtilsClass != null) {
            XposedHelpers.callStaticMethod(hook.phoneUtilsClass, "hangupRingingCall",
                    XposedHelpers.callMethod(connection, "getCall"));
        } else {
            XposedHelpers.callMethod(connection, "hangup");
        }
        XposedBridge.log("Blocked incoming call: " + number);
        param.setResult(null);
    }
}
