/*
 * Each test works on the LiteOrm that LiteOrmProvider hands out and checks it against app code
 * that reads or writes the same data. The code under test covers the blocker service loading
 * rules, a schema upgrade, the call-log service feeding the content provider, net rule saves,
 * range deletes and the rule editor. setUp clears the provider's static field by reflection, so
 * getLiteOrm builds a new instance for the current test application. A test that rebuilds the
 * database file calls setUp again to reopen it.
 */
package zhs.betalee.ccCallBlocker.liteorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.litesuits.orm.LiteOrm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.database.CCCallProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.BlockedPhoneModel;
import zhs.betalee.ccCallBlocker.liteorm.model.NetRule;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.service.DelCallLogNumber;
import zhs.betalee.ccCallBlocker.ui.phone.PhoneEditRules;
import zhs.betalee.ccCallBlocker.util.CallFilter;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Context context;
    private LiteOrm orm;

    @Before
    public void setUp() throws Exception {
        // The provider keeps one LiteOrm per process; each test has a new application and file.
        Field f = LiteOrmProvider.class.getDeclaredField("liteOrm");
        f.setAccessible(true);
        // The field is static, so passing null as the target sets it for the whole class.
        f.set(null, null);
        context = RuntimeEnvironment.getApplication();
        // The same instance is later returned to app code, which is why orm sees what the services
        // and activities write.
        orm = LiteOrmProvider.getLiteOrm(context);
    }

    @Test
    public void serviceLoadsSavedRulesByType() {
        orm.save(new RuleModel("10086", 10));
        orm.save(new RuleModel("10010", 12));
        orm.save(new RuleModel("广东深圳", 14));
        // startCommand makes the service load the saved rules. Only the type 12 rule ends up in
        // the allow list. The id check shows the rules come back from the table with their row
        // ids.
        Robolectric.buildService(CCBlockerService.class).create().startCommand(0, 1);
        ArrayList<RuleModel> allow = CCBlockerService.getAllowRules();
        assertEquals(1, allow.size());
        assertEquals("10010", allow.get(0).getRule());
        assertTrue(allow.get(0).getId() > 0);
    }

    @Test
    public void upgradeFromVersion2TurnsType11RulesInto10() throws Exception {
        // The old file is deleted first, so the file built below has only the version-2 schema.
        context.deleteDatabase("database");
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("database"), null)) {
            old.execSQL("create table rules(_id integer primary key autoincrement, rule text not null, type integer)");
            old.execSQL("insert into rules(rule, type) values('10086', 11)");
            // Marks the file as version 2, so opening it through LiteOrm runs the upgrade path.
            old.setVersion(2);
        }
        // Calling setUp again drops the cached LiteOrm, so getLiteOrm reopens this file and
        // upgrades it.
        setUp();
        assertEquals(10, orm.query(RuleModel.class).get(0).getType());
    }

    @Test
    public void blockedCallRecordedByServiceIsServedByProvider() {
        // The service takes the reason for the record from CCBlockerService, so the reason must be
        // set before the service starts.
        CCBlockerService.setBlockedRule("1380013*");
        ServiceController<DelCallLogNumber> service = Robolectric.buildService(DelCallLogNumber.class,
                new Intent(context, DelCallLogNumber.class).putExtra("incoming_number", "13800138000"));
        service.create().startCommand(0, 1);
        service.destroy();

        long id;
        try (Cursor c = context.getContentResolver().query(CCCallProvider.CONTENT_URI,
                CCCallProvider.PROJECTION, null, null, null)) {
            // Columns are read by index in PROJECTION order: 0 is the id, 1 the number, 3 the rule
            // and 4 the status.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            id = c.getLong(0);
            assertEquals("13800138000", c.getString(1));
            assertEquals("1380013*", c.getString(3));
            assertEquals(BlockedPhoneModel.STATUS_UNREAD, c.getInt(4));
        }
        ContentValues read = new ContentValues();
        read.put(BlockedPhoneModel.STATUS, BlockedPhoneModel.STATUS_READ);
        // An update through the id-appended URI changes exactly one row.
        assertEquals(1, context.getContentResolver().update(
                ContentUris.withAppendedId(CCCallProvider.CONTENT_URI, id), read, null, null));

        // The provider's update shows up through the ORM, so both use the same table.
        List<BlockedPhoneModel> rows = orm.query(BlockedPhoneModel.class);
        assertEquals(1, rows.size());
        assertEquals(id, rows.get(0).getId());
        assertEquals(BlockedPhoneModel.STATUS_READ, rows.get(0).getStatus());
    }

    @Test
    public void netRuleSavedTwiceStaysOneRowAndLatestBlocks() {
        orm.save(new NetRule("95555", "old", null, null));
        ArrayList<NetRule> download = new ArrayList<>();
        download.add(new NetRule(new String[]{"95555", "new"}));
        // Saving a rule that already exists returns 1 and leaves one row. The second save replaces
        // the first instead of adding a row.
        assertEquals(1, orm.save(download));

        assertEquals(1, orm.queryCount(NetRule.class));
        // A match also sets the block reason to the stored blockedrule, which is "new" after the
        // second save.
        assertTrue(CallFilter.isNetRuleBlocked("95555", orm));
        assertEquals("new", CCBlockerService.getBlockedRule());
        assertFalse(CallFilter.isNetRuleBlocked("95556", orm));
    }

    @Test
    public void rangeDeleteRemovesOldestRows() {
        ArrayList<NetRule> rules = new ArrayList<>();
        for (int i = 0; i < 10002; i++) {
            rules.add(new NetRule(new String[]{"r" + i, "b"}));
        }
        orm.save(rules);
        // Of 10002 saved rows, the call removes 10000. The asserts below show that the first 10000
        // saved rows go, and the last two stay in order.
        assertEquals(10000, LiteOrmProvider.getLiteOrm(context).delete(NetRule.class, 1, 10000, null));
        ArrayList<NetRule> left = orm.query(NetRule.class);
        assertEquals(2, left.size());
        assertEquals("r10000", left.get(0).getRule());
        assertEquals("r10001", left.get(1).getRule());
    }

    @Test
    public void editorUpdatesAndDeletesItsRowById() {
        RuleModel kept = new RuleModel("400", 10);
        RuleModel edited = new RuleModel("13800138000", 10);
        orm.save(kept);
        orm.save(edited);

        // Mode 1 with a rowId opens the editor on an existing row. Clicking a2 after editing the
        // field saves the change.
        Activity editor = Robolectric.buildActivity(PhoneEditRules.class, editIntent(edited)).setup().get();
        ((EditText) editor.findViewById(R.id.ad)).setText("1390013*");
        editor.findViewById(R.id.a2).performClick();
        ArrayList<RuleModel> rules = orm.query(RuleModel.class);
        assertEquals(2, rules.size());
        assertEquals("1390013*", rules.get(1).getRule());
        // The edit updates the row in place: it keeps its id and stays second in the table.
        assertEquals(edited.getId(), rules.get(1).getId());

        editor = Robolectric.buildActivity(PhoneEditRules.class, editIntent(rules.get(1))).setup().get();
        // Clicking a1 deletes only the edited row, by its id.
        editor.findViewById(R.id.a1).performClick();
        rules = orm.query(RuleModel.class);
        assertEquals(1, rules.size());
        assertEquals(kept.getId(), rules.get(0).getId());
    }

    /**
     * These are the extras the editor is opened with: mode, text, type and row id.
     */
    private Intent editIntent(RuleModel rule) {
        return new Intent(context, PhoneEditRules.class).putExtra("Mode", 1)
                .putExtra("inputEditText", rule.getRule()).putExtra("spinner", rule.getType())
                .putExtra("rowId", rule.getId());
    }
}
