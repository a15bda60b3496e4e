package zhs.betalee.ccCallBlocker.ui.phone;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.androideventbus.bean.ReloadEvent;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.ui.AddressFormInbox;
import zhs.betalee.ccCallBlocker.ui.Screens;

@RunWith(RobolectricTestRunner.class)
public class PhoneRulesListViewTest extends Screens {

    @Test
    public void listsRulesByTypeAddsSearchesAndReloads() {
        orm().save(new RuleModel("广东", 14));
        orm().save(new RuleModel("10086", 12));
        orm().save(new RuleModel("138*", 10));
        PhoneRulesListView a = Robolectric.buildActivity(PhoneRulesListView.class,
                new Intent(app(), PhoneRulesListView.class)).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("138*", cell(list, 0, R.id.ai));
        assertEquals("黑名单", cell(list, 0, R.id.aj));
        assertEquals("白名单", cell(list, 1, R.id.aj));
        assertEquals("归属地拦截", cell(list, 2, R.id.aj));

        a.findViewById(R.id.u).performClick();
        tap("从通话记录添加");
        assertEquals(AddressFormInbox.class.getName(), started().getComponent().getClassName());

        search(a, "999");
        assertEquals("找不到规则", ShadowToast.getTextOfLatestToast());
        search(a, "10086");
        Intent edit = started();
        assertEquals(PhoneEditRules.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("Mode", -1));
        assertEquals(12, edit.getIntExtra("spinner", -1));
        assertEquals("10086", edit.getStringExtra("inputEditText"));

        orm().save(new RuleModel("95555", 10));
        EventBus.getDefault().post(new ReloadEvent());
        idle();
        assertEquals(4, list.getAdapter().getCount());
    }
}
