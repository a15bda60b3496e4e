package zhs.betalee.ccCallBlocker.ui.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.ui.Screens;

@RunWith(RobolectricTestRunner.class)
public class PhoneEditRulesTest extends Screens {

    /** Opens the editor, picks the type position (unless -1), types the text and saves. */
    private static PhoneEditRules save(Intent intent, int position, String text) {
        PhoneEditRules e = Robolectric.buildActivity(PhoneEditRules.class, intent).setup().get();
        if (position >= 0) ((Spinner) e.findViewById(R.id.au)).setSelection(position);
        ((EditText) e.findViewById(R.id.ad)).setText(text);
        e.findViewById(R.id.a2).performClick();
        idle();
        return e;
    }

    private static ArrayList<RuleModel> rules(int type) {
        return orm().query(new QueryBuilder<RuleModel>(RuleModel.class).whereEquals("type", type));
    }

    @Test
    public void addsCleanedRulesThenEditsAndDeletesThem() {
        PhoneRulesListView list = Robolectric.buildActivity(PhoneRulesListView.class,
                new Intent(app(), PhoneRulesListView.class)).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        list.findViewById(R.id.u).performClick();
        tap("手动添加");
        Intent add = started();

        assertTrue(save(add, 0, "138-0013 8*").isFinishing());
        assertEquals("成功添加规则", ShadowToast.getTextOfLatestToast());
        assertEquals("13800138*", rules(10).get(0).getRule());
        assertEquals(1, rows.getAdapter().getCount());
        save(add, 2, "广东省 深圳市");
        assertEquals("广东深圳", rules(14).get(0).getRule());

        // A row opens the editor filled in; a save updates that row in place.
        long id = rules(10).get(0).getId();
        rows.performItemClick(null, 0, 0);
        Intent edit = started();
        PhoneEditRules e = Robolectric.buildActivity(PhoneEditRules.class, edit).setup().get();
        assertEquals("13800138*", ((EditText) e.findViewById(R.id.ad)).getText().toString());
        assertEquals(0, ((Spinner) e.findViewById(R.id.au)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, e.findViewById(R.id.a1).getVisibility());
        save(edit, 1, "10010");
        assertTrue(rules(10).isEmpty());
        assertEquals(id, rules(12).get(0).getId());
        assertEquals("10010", rules(12).get(0).getRule());

        // Empty text deletes the rule; so does the delete button.
        rows.performItemClick(null, 0, 0);
        save(started(), -1, "");
        assertTrue(rules(12).isEmpty());
        rows.performItemClick(null, 0, 0);
        e = Robolectric.buildActivity(PhoneEditRules.class, started()).setup().get();
        e.findViewById(R.id.a1).performClick();
        assertTrue(rules(14).isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
    }

    @Test
    public void rejectsDuplicatesUnknownRegionsAndBadPatterns() {
        orm().save(new RuleModel("13800138000", 10));
        Intent add = new Intent(app(), PhoneEditRules.class).putExtra("Mode", 0);
        save(add, 0, "138 0013 8000");
        assertEquals("已存在相同规则", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rules(10).size());
        save(add, 1, "13800138000");
        assertEquals(1, rules(12).size());

        save(add, 2, "火星");
        assertEquals("归属地没找到，请参考帮助", ShadowToast.getTextOfLatestToast());
        save(add, 2, "广东(");
        assertEquals(app().getString(R.string.ag), ShadowToast.getTextOfLatestToast());
        assertTrue(rules(14).isEmpty());
    }
}
