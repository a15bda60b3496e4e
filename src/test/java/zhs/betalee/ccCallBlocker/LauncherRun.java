/*
 * Starts the launcher activity with a MAIN intent in the LAUNCHER category under Robolectric. It
 * then prints the title, either the empty-view text or each list row's text, the star button's
 * content description and the options menu titles. Nothing is asserted; the output is only meant
 * to be read.
 */
package zhs.betalee.ccCallBlocker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zhs.betalee.ccCallBlocker.ui.phone.LauncherBlockedPhoneListView;

/**
 * The app's start under Robolectric: opens the launcher activity the way the launcher does and
 * prints what its screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherBlockedPhoneListView activity =
                Robolectric.buildActivity(LauncherBlockedPhoneListView.class, launch).setup().get();
        System.out.println("title: " + activity.getTitle());
        ListView list = activity.findViewById(android.R.id.list);
        // The empty view's text is printed only when the list has no rows.
        if (list.getCount() == 0) {
            System.out.println("empty: " + ((TextView) activity.findViewById(android.R.id.empty)).getText());
        }
        for (int i = 0; i < list.getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh row view for each
            // position.
            System.out.println("row: " + texts(list.getAdapter().getView(i, null, list)));
        }
        ImageButton star = activity.findViewById(R.id.i);
        System.out.println("button: " + star.getContentDescription());
        // The menu can be null when the activity has none. The loop condition checks for that
        // before calling size().
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
    }

    /**
     * Flattens a view tree depth first. A TextView gives its text, a ViewGroup joins the non-empty
     * texts of its children with " | ", and any other view gives "". Example: a row holding
     * TextViews "a", an empty one and "b" gives "a | b".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) {
                // The separator goes only between pieces, never before the first one.
                out.append(out.length() == 0 ? "" : " | ").append(text);
            }
        }
        return out.toString();
    }
}
