/*
 * Walks the ways of adding a rule: from ChoiceWayAddRule to the rule editor, and to the call-log
 * inbox. It uses a stub call-log provider registered under the authority call_log. Tapping the
 * inbox's first number adds it as a type 10 rule, and tapping it again is refused as a duplicate.
 * The helpers open, started, toast and orm come from the Screens base class.
 */
package zhs.betalee.ccCallBlocker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.net.Uri;
import android.widget.ListView;

import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.ui.phone.PhoneEditRules;

@RunWith(RobolectricTestRunner.class)
public class AddressFormInboxTest extends Screens {

    /**
     * The stub ignores every query argument and always returns the same two rows, the +86 number
     * first.
     */
    public static class CallLog extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "number"});
            c.addRow(new Object[]{2, "+8613800138000"});
            c.addRow(new Object[]{1, "10086"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Opens the inbox with the given intent, checks that both call-log rows are listed, and taps
     * the first one.
     */
    private static AddressFormInbox tapFirst(Intent intent) {
        AddressFormInbox a = open(AddressFormInbox.class, intent);
        ListView l = a.getListView();
        assertEquals(2, l.getCount());
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        return a;
    }

    @Test
    public void choiceOpensCallLogWhichAddsATappedNumberOnce() {
        // Registers the stub under the call_log authority, so the inbox reads these two rows.
        Robolectric.buildContentProvider(CallLog.class).create("call_log");
        // Item 1 starts the rule editor in Mode 0.
        shadowOf(open(ChoiceWayAddRule.class).getListView()).performItemClick(1);
        Intent byHand = started();
        assertEquals(PhoneEditRules.class.getName() + 0, byHand.getComponent().getClassName() + byHand.getIntExtra("Mode", -1));
        ChoiceWayAddRule choice = open(ChoiceWayAddRule.class);
        // Item 0 starts the inbox and finishes the choice screen.
        shadowOf(choice.getListView()).performItemClick(0);
        assertTrue(choice.isFinishing());
        Intent inbox = started();
        assertEquals(AddressFormInbox.class.getName(), inbox.getComponent().getClassName());

        // The first tap adds the rule and closes the inbox. The second tap on the same number gets
        // the duplicate toast.
        assertTrue(tapFirst(inbox).isFinishing());
        assertEquals("成功添加规则", toast());
        tapFirst(inbox);
        assertEquals("已存在相同规则", toast());
        // Only one type 10 rule exists, and it is stored without the +86 prefix.
        List<RuleModel> rules = orm().query(new QueryBuilder<>(RuleModel.class).whereEquals("type", 10));
        assertEquals(1, rules.size());
        assertEquals("13800138000", rules.get(0).getRule());
    }
}
