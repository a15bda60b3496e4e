package zhs.betalee.ccCallBlocker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.ListView;

import com.litesuits.orm.db.assit.QueryBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.ui.phone.PhoneEditRules;

@RunWith(RobolectricTestRunner.class)
public class AddressFormInboxTest extends Screens {

    /** The phone's call log, newest first. */
    public static class CallLogProvider extends ContentProvider {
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

    private static AddressFormInbox tapFirst(Intent intent) {
        AddressFormInbox a = Robolectric.buildActivity(AddressFormInbox.class, intent).setup().get();
        ListView l = a.getListView();
        assertEquals(2, l.getAdapter().getCount());
        l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
        idle();
        return a;
    }

    @Test
    public void choiceOpensCallLogWhichAddsATappedNumberOnce() {
        Robolectric.buildContentProvider(CallLogProvider.class).create("call_log");
        ChoiceWayAddRule choice = Robolectric.buildActivity(ChoiceWayAddRule.class).setup().get();
        shadowOf(choice.getListView()).performItemClick(1);
        Intent byHand = started();
        assertEquals(PhoneEditRules.class.getName(), byHand.getComponent().getClassName());
        assertEquals(0, byHand.getIntExtra("Mode", -1));
        choice = Robolectric.buildActivity(ChoiceWayAddRule.class).setup().get();
        shadowOf(choice.getListView()).performItemClick(0);
        assertTrue(choice.isFinishing());
        Intent inbox = started();
        assertEquals(AddressFormInbox.class.getName(), inbox.getComponent().getClassName());

        assertTrue(tapFirst(inbox).isFinishing());
        assertEquals("成功添加规则", ShadowToast.getTextOfLatestToast());
        tapFirst(inbox);
        assertEquals("已存在相同规则", ShadowToast.getTextOfLatestToast());
        QueryBuilder<RuleModel> q = new QueryBuilder<RuleModel>(RuleModel.class).whereEquals("type", 10);
        assertEquals(1, orm().query(q).size());
        assertEquals("13800138000", orm().query(q).get(0).getRule());
    }
}
