/*
 * Gives the screen tests one base: a per-test reset of the cached LiteOrm, short accessors for the
 * application, the store, the main looper, the latest dialog and the latest toast, and helpers
 * that open activities, read the next started intent, and click sheet items, search dialogs,
 * preferences and list cells. Each click helper runs the main looper afterwards so that posted
 * work lands before the test asserts.
 */
package zhs.betalee.ccCallBlocker.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.*;

import com.litesuits.orm.LiteOrm;

import java.lang.reflect.Field;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;

/** Shared steps of the screen tests. */
public abstract class Screens {

    /** The provider keeps one LiteOrm per process; each test has a new application and file. */
    @Before
    public void freshStore() throws Exception {
        // The static liteOrm field is cleared by reflection, and set(null, null) works because the
        // field is static. The next orm() call then builds a store for this test's application
        // rather than reusing the last test's.
        Field f = LiteOrmProvider.class.getDeclaredField("liteOrm");
        f.setAccessible(true);
        f.set(null, null);
    }

    public static Application app() { return RuntimeEnvironment.getApplication(); }
    public static LiteOrm orm() { return LiteOrmProvider.getLiteOrm(app()); }
    public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    public static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    public static String toast() { return ShadowToast.getTextOfLatestToast(); }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static <T extends Activity> T open(Class<T> screen) { return open(screen, new Intent(app(), screen)); }

    /**
     * Each call consumes one recorded activity start and returns null once none remain.
     */
    public static Intent started() { return shadowOf(app()).getNextStartedActivity(); }
    /**
     * This throws if nothing was started, because started() then returns null.
     */
    public static String startedClass() { return started().getComponent().getClassName(); }

    /** Taps the item with this title in the latest sheet. */
    public static void tap(String title) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        // The scan below has no bound. A title missing from the sheet walks off the array and
        // throws ArrayIndexOutOfBoundsException, which fails the test.
        int i = 0;
        while (!items[i].toString().equals(title)) i++;
        shadowOf(dialog()).clickOnItem(i);
        idle();
    }

    /** Types the text into a list's search dialog and confirms it. */
    public static void search(Activity a, String text) {
        // The click is expected to show a dialog whose view is an EditText; otherwise the cast
        // below fails.
        a.findViewById(R.id.v).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a preference the way its list does. */
    public static void click(PreferenceActivity a, String key) {
        // Idling first lets the list adapter fill before the preference is looked up by identity.
        idle();
        ListView list = a.getListView();
        int i = 0;
        while (list.getAdapter().getItem(i) != a.findPreference(key)) i++;
        // The found position is passed as both position and id, and there is no view.
        list.performItemClick(null, i, i);
        idle();
    }

    public static TextView cell(ListView list, int row, int id) {
        // A fresh row is built with no recycled view, so the cell reflects the adapter's current
        // data.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    public static String text(ListView list, int row, int id) { return cell(list, row, id).getText().toString(); }
}
