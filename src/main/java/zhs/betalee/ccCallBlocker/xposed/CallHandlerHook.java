/*
 * Hooks the phone process so incoming calls can be intercepted. When com.android.phone loads, it
 * resolves the incoming-call notifier class for the running Android version. It then hooks every
 * constructor of that class and its new-ringing method, handing this object to each hook. Through
 * that instance the hooks can reach the rule lists, context and PhoneUtils class held in the
 * fields.
 */
package zhs.betalee.ccCallBlocker.xposed;

import android.content.Context;
import android.os.Build;

import com.litesuits.orm.LiteOrm;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;

import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;

public class CallHandlerHook implements IXposedHookLoadPackage {

    static LiteOrm liteOrm;
    Context context;

    ArrayList<RuleModel> blockRules;
    ArrayList<RuleModel> allowRules;
    Class<?> phoneUtilsClass = null;
    /**
     * Computed once per instance; the notifier class and method names below are both picked from
     * this flag.
     */
    final boolean lollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    private final String notifierClassName = lollipopOrLater ? "com.android.services.telephony.PstnIncomingCallNotifier"
            : "com.android.phone.CallNotifier";
    private final String newRingingMethodName = lollipopOrLater ? "handleNewRingingConnection" : "onNewRingingConnection";

    @Override
    public void handleLoadPackage(final XC_LoadPackage.LoadPackageParam lpparam) {
        // Only the phone process is hooked; every other package is left untouched.
        if (lpparam.packageName.equals("com.android.phone")) {
            // This lookup sits outside any try, so if the class is missing the error leaves the
            // method before any hook is registered.
            Class<?> notifierClass = XposedHelpers.findClass(notifierClassName, lpparam.classLoader);

            try {
                // A missing PhoneUtils is only printed, and phoneUtilsClass then stays null.
                phoneUtilsClass = XposedHelpers.findClass("com.android.phone.PhoneUtils", lpparam.classLoader);
            } catch (XposedHelpers.ClassNotFoundError e) {
                e.printStackTrace();
            }

            try {
                XposedBridge.hookAllConstructors(notifierClass, new ConstructorHook(this));
            } catch (Throwable t) {
                XposedBridge.log("Failed to register settings changed listener");
            }
            try {
                // The method is matched by its single AsyncResult parameter. If this hook fails,
                // the constructor hook registered above still stays in place.
                XposedHelpers.findAndHookMethod(notifierClass, newRingingMethodName,
                        "android.os.AsyncResult", new ResultHook(this));
                XposedBridge.log("XC_MethodHook: " + notifierClassName + " - " + newRingingMethodName);
            } catch (Throwable t) {
                XposedBridge.log("Failed to hook CallNotifier, incoming calls won't be blocked: " + t.getMessage());
                t.printStackTrace();
            }
        }
    }

}
