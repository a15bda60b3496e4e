/*
 * Drives the blocked-call list, the rule list, the rule editor and the net rule list under
 * Robolectric against the LiteOrm store. It checks rows, menus, sheets, toasts and the intents the
 * screens start. Rules are seeded with orm() or typed into PhoneEditRules through save().
 * rules(type) reads the store back as one string, so a single comparison checks count, text and
 * id. Each test starts from an empty store because Screens resets the cached LiteOrm before it.
 */
package zhs.betalee.ccCallBlocker.ui.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.*;
import android.view.View;
import android.widget.*;

import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.androideventbus.bean.ReloadEvent;
import zhs.betalee.ccCallBlocker.database.CCCallProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.*;
import zhs.betalee.ccCallBlocker.ui.*;
import zhs.betalee.ccCallBlocker.ui.setting.Settings;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;

@RunWith(RobolectricTestRunner.class)
public class PhoneScreensTest extends Screens {

    private static String rules(int type) {
        List<RuleModel> list = orm().query(new QueryBuilder<>(RuleModel.class).whereEquals("type", type));
        // No match gives "". Otherwise the string is the count, the first rule and "#" plus its
        // id; for example, one type-10 rule 13800138* with id 1 gives "113800138*#1".
        return list.isEmpty() ? "" : list.size() + list.get(0).getRule() + "#" + list.get(0).getId();
    }

    /** Opens the editor, picks the type position (unless -1), types the text and saves. */
    private static PhoneEditRules save(Intent intent, int position, String text) {
        PhoneEditRules e = open(PhoneEditRules.class, intent);
        // Position -1 leaves the spinner where the intent put it, which is used to save an edit
        // without changing its type.
        if (position >= 0) ((Spinner) e.findViewById(R.id.au)).setSelection(position);
        ((EditText) e.findViewById(R.id.ad)).setText(text);
        // The editor is returned so the caller can check isFinishing() after the save click.
        e.findViewById(R.id.a2).performClick();
        return e;
    }

    @Test
    public void blockedListFromLauncher() {
        orm().save(new BlockedPhoneModel("13800138000", "黑名单 138*", 1000L));
        BlockedPhoneModel unread = new BlockedPhoneModel("02012345678", "归属地 广东", 2000L);
        orm().save(unread);
        // Unread count 3 and a notification are set up first. Opening from the launcher intent is
        // expected to reset the count to 0 and remove every notification.
        NotificationHelper.setUnreadCount(app(), 3);
        NotificationHelper.notifyBlockedCall(app(), "02012345678", "归属地 广东");
        shadowOf(app()).grantPermissions("android.permission.CALL_PHONE");
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        BlockedPhoneListView a = open(LauncherBlockedPhoneListView.class, launch);
        while (started() != null) ;
        assertEquals(0, NotificationHelper.getUnreadCount(app()));
        assertTrue(shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        ListView list = a.findViewById(android.R.id.list);
        // The newer call (2000L) is expected in row 0 and the older one (1000L) in row 1.
        assertEquals("02012345678 归属地 广东 13800138000", text(list, 0, R.id.ai) + " "
                + text(list, 0, R.id.aj) + " " + text(list, 1, R.id.ai));
        // The colour is taken before the tap. After the tap it must differ, and the provider must
        // report exactly one row with status = 1.
        int unreadColour = cell(list, 0, R.id.ai).getCurrentTextColor();

        list.performItemClick(null, 0, 0);
        assertNotEquals(unreadColour, cell(list, 0, R.id.ai).getCurrentTextColor());
        assertEquals(1, app().getContentResolver().query(CCCallProvider.CONTENT_URI, null,
                "status = 1", null, null).getCount());
        // The call-back item is expected to start a tel: intent for row 0's number.
        tap("回拨");
        assertEquals("tel:02012345678", started().getDataString());
        list.performItemClick(null, 0, 0);
        tap("删除记录");
        // Deleting one record leaves one of the two rows.
        assertEquals(1, list.getCount());

        // The first menu item opens a sheet whose manual-add item starts the editor with Mode 0.
        // The next item opens Settings, and the third clears every record once confirmed.
        shadowOf(a).clickMenuItem(R.id.c);
        tap("手动添加");
        assertEquals(0, started().getIntExtra("Mode", -1));
        shadowOf(a).clickMenuItem(R.id.e);
        assertEquals(Settings.class.getName(), startedClass());
        shadowOf(a).clickMenuItem(R.id.d);
        tap("确定清空");
        assertEquals(0, list.getCount());
        // The click is expected to put text on the clipboard and start a view intent for a web
        // page.
        a.findViewById(R.id.i).performClick();
        assertTrue(app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().contains("支付宝"));
        assertTrue(started().getDataString().startsWith("https://ds.alipay.com/"));
    }

    @Test
    public void rulesListShowsTypesAddsSearchesAndReloads() {
        // Rules of types 14, 12 and 10 are saved in that order. The expected labels still list
        // type 10 first, then 12, then 14.
        orm().save(new RuleModel("广东", 14));
        orm().save(new RuleModel("10086", 12));
        orm().save(new RuleModel("138*", 10));
        PhoneRulesListView a = open(PhoneRulesListView.class);
        ListView list = a.findViewById(android.R.id.list);
        assertEquals("138* 黑名单 白名单 归属地拦截", text(list, 0, R.id.ai) + " " + text(list, 0, R.id.aj)
                + " " + text(list, 1, R.id.aj) + " " + text(list, 2, R.id.aj));
        a.findViewById(R.id.u).performClick();
        tap("从通话记录添加");
        assertEquals(AddressFormInbox.class.getName(), startedClass());
        // A search with no match only toasts. A match starts the editor with Mode 1, the rule's
        // type as "spinner" and its text as "inputEditText".
        search(a, "999");
        assertEquals("找不到规则", toast());
        search(a, "10086");
        Intent edit = started();
        assertEquals("1 12 10086", edit.getIntExtra("Mode", -1) + " " + edit.getIntExtra("spinner", -1)
                + " " + edit.getStringExtra("inputEditText"));
        orm().save(new RuleModel("95555", 10));
        // Posting ReloadEvent on the default bus is expected to reload the open list from the
        // store, growing it to four rows.
        EventBus.getDefault().post(new ReloadEvent());
        assertEquals(4, list.getCount());
    }

    @Test
    public void editorAddsCleanedRulesThenEditsAndDeletes() {
        PhoneRulesListView list = open(PhoneRulesListView.class);
        ListView rows = list.findViewById(android.R.id.list);
        list.findViewById(R.id.u).performClick();
        tap("手动添加");
        Intent add = started();
        // Input is cleaned before it is stored: "138-0013 8*" becomes 13800138* of type 10
        // (position 0), and "广东省 深圳市" becomes 广东深圳 of type 14 (position 2).
        assertTrue(save(add, 0, "138-0013 8*").isFinishing());
        assertEquals("成功添加规则", toast());
        save(add, 2, "广东省 深圳市");
        String added = rules(10);
        // The message argument shows the actual string when the check fails.
        assertTrue(added, added.startsWith("113800138*#") && rules(14).startsWith("1广东深圳#"));

        // Row 0 holds the type-10 rule, so the click starts the editor prefilled with 13800138*.
        rows.performItemClick(null, 0, 0);
        Intent edit = started();
        PhoneEditRules e = open(PhoneEditRules.class, edit);
        assertEquals("13800138*", ((EditText) e.findViewById(R.id.ad)).getText().toString());
        // In edit mode the editor shows R.id.a1, whose click later deletes the rule.
        assertEquals(View.VISIBLE, e.findViewById(R.id.a1).getVisibility());
        save(edit, 1, "10010");
        // Editing keeps the row and its id: the type-12 result equals the old type-10 string with
        // only the rule text swapped.
        assertEquals(added.replace("13800138*", "10010"), rules(12));
        assertEquals("", rules(10));
        rows.performItemClick(null, 1, 1);
        // Saving an edit with empty text is expected to delete the rule.
        save(started(), -1, "");
        assertEquals("", rules(14));
        rows.performItemClick(null, 0, 0);
        e = open(PhoneEditRules.class, started());
        e.findViewById(R.id.a1).performClick();
        assertEquals("", rules(12));
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(e).getResultCode());
    }

    @Test
    public void editorRejectsDuplicatesUnknownRegionsAndBadPatterns() {
        orm().save(new RuleModel("13800138000", 10));
        Intent add = new Intent(app(), PhoneEditRules.class).putExtra("Mode", 0);
        // Spaces are stripped before the duplicate check, so "138 0013 8000" matches the stored
        // number and is rejected.
        save(add, 0, "138 0013 8000");
        assertEquals("已存在相同规则", toast());
        assertTrue(rules(10).startsWith("1"));
        // The same number saved as type 12 is stored, so duplicates are matched on type as well as
        // text.
        save(add, 1, "13800138000");
        assertTrue(rules(12).startsWith("1"));
        save(add, 2, "火星");
        assertEquals("归属地没找到，请参考帮助", toast());
        // A region with an unbalanced parenthesis gets the R.string.ag toast. Neither rejected
        // region leaves a type-14 rule.
        save(add, 2, "广东(");
        assertEquals(app().getString(R.string.ag), toast());
        assertEquals("", rules(14));
    }

    @Test
    public void netRulesListCopiesAFoundRuleIntoAnAllowRuleOnce() {
        orm().save(new NetRule(new String[]{"95588", "骚扰电话"})); // as the offline package stores it
        orm().save(new RuleModel("138*", 10)); // a rule with the net rule's id
        NetRulesListView a = open(NetRulesListView.class);
        ListView list = a.findViewById(android.R.id.list);
        assertEquals("95588 骚扰电话", text(list, 0, R.id.ai) + " " + text(list, 0, R.id.aj));
        // R.id.u is expected to be hidden on this screen.
        assertEquals(View.GONE, a.findViewById(R.id.u).getVisibility());
        // A search that finds a net rule copies it into a type-12 rule. Searching the same number
        // again only toasts a duplicate, leaving one type-12 rule.
        search(a, "95588");
        assertEquals("成功添加规则", toast());
        search(a, "95588");
        assertEquals("已存在相同规则", toast());
        assertTrue(rules(12).startsWith("195588#"));
        list.performItemClick(null, 0, 0); // the editor adds a new rule and leaves 138* alone
        save(started(), 0, "95588");
        assertEquals("成功添加规则", toast());
        // "2138*#1" means two type-10 rules, the first still 138* with id 1.
        assertTrue(rules(10).startsWith("2138*#1"));
    }
}
