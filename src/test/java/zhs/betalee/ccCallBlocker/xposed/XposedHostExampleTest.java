/*
 * Loads the module class named on the first line of assets/xposed_init, hands it a
 * com.android.phone LoadPackageParam, and fires the recorded hooks through
 * XposedBridge.handleHookedMethod. ring builds a notifier and rings one connection, reporting
 * whether the connection was hung up and whether the notifier's rung list stayed empty. A type-10
 * rule 138* is expected to hang up 138 numbers with or without +86, until a type-12 rule for the
 * same number lets it ring.
 */
package zhs.betalee.ccCallBlocker.xposed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.AsyncResult;

import com.android.services.telephony.PstnIncomingCallNotifier;
import com.litesuits.orm.LiteOrm;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;

/**
 * Does the Xposed host's part: loads the module named in assets/xposed_init into com.android.phone
 * and fires the recorded hooks as the phone process does when a connection rings.
 */
@RunWith(RobolectricTestRunner.class)
public class XposedHostExampleTest {

    @Test
    public void hangsUpBlockedRingingConnections() throws Throwable {
        // Android log output goes to stdout, so the module's logging shows in the test output.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        LiteOrm db = LiteOrmProvider.getLiteOrm(app);
        db.save(new RuleModel("138*", 10));

        // trim drops whitespace around the class name, since Class.forName needs the exact name.
        String entry = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init"))).readLine().trim();
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.packageName = "com.android.phone";
        // The notifier's class loader is given so the module resolves the classes it hooks.
        lpparam.classLoader = PstnIncomingCallNotifier.class.getClassLoader();
        ((IXposedHookLoadPackage) Class.forName(entry).newInstance()).handleLoadPackage(lpparam);

        assertEquals("hung up, skipped", ring("13800000000"));
        assertEquals("hung up, skipped", ring("+8613800000000"));
        assertEquals("rang", ring("13900000000"));
        db.save(new RuleModel("13800000000", 12));
        assertEquals("rang", ring("13800000000"));
    }

    /** Builds the notifier (its constructor hooks load the rules), then rings one connection. */
    private static String ring(String number) throws Throwable {
        // The no-argument constructor is called with no target, and its hooks run as it is built.
        PstnIncomingCallNotifier notifier = (PstnIncomingCallNotifier) XposedBridge.handleHookedMethod(
                PstnIncomingCallNotifier.class.getDeclaredConstructor(), null);
        PstnIncomingCallNotifier.Connection connection = new PstnIncomingCallNotifier.Connection(number);
        XposedBridge.handleHookedMethod(PstnIncomingCallNotifier.class.getDeclaredMethod(
                "handleNewRingingConnection", AsyncResult.class), notifier, new AsyncResult(null, connection, null));
        // A hung-up connection with an empty rung list gives "hung up, skipped". An untouched
        // connection with a non-empty list gives "rang".
        String outcome = (connection.hungUp ? "hung up" : "") + (notifier.rung.isEmpty() ? ", skipped" : "rang");
        System.out.println(number + ": " + outcome);
        return outcome;
    }
}
