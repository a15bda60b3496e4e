package zhs.betalee.ccCallBlocker.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.litesuits.orm.LiteOrm;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;

/** Shared steps of the screen tests. */
public abstract class Screens {

    /** The provider keeps one LiteOrm per process; each test has a new application and file. */
    @Before
    public void freshStore() throws Exception {
        Field f = LiteOrmProvider.class.getDeclaredField("liteOrm");
        f.setAccessible(true);
        f.set(null, null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static LiteOrm orm() {
        return LiteOrmProvider.getLiteOrm(app());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started by any screen, in order. */
    public static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the item with this title in the latest sheet. */
    public static void tap(String title) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(title)) {
                shadowOf(dialog()).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not in " + Arrays.toString(items));
    }

    /** Types the text into a list's search dialog (button v) and confirms it. */
    public static void search(Activity a, String text) {
        a.findViewById(R.id.v).performClick();
        AlertDialog d = dialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a preference of the screen the way its list does. */
    public static void click(PreferenceActivity a, String key) {
        idle();
        ListView list = a.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == a.findPreference(key)) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(key + " not shown");
    }

    /** The text of a TextView in row i of the list. */
    public static String cell(ListView list, int i, int id) {
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
