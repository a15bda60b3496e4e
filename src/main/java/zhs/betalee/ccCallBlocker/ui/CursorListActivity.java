/*
 * Queries the call log once in onCreate and binds each row's number to a one-line list item; the
 * cursor stays open while the adapter shows it and is closed in onDestroy.
 */
package zhs.betalee.ccCallBlocker.ui;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.widget.SimpleCursorAdapter;

/**
 * Lists the call log, newest first. Column 1 of {@link #cursor} is the number.
 */
public class CursorListActivity extends ListActivity {

    protected Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // _ID is in the projection because a cursor adapter needs an _id column, even though only
        // the number is shown.
        cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER}, null, null,
                CallLog.Calls.DEFAULT_SORT_ORDER);
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{CallLog.Calls.NUMBER}, new int[]{android.R.id.text1}, 0));
    }

    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
