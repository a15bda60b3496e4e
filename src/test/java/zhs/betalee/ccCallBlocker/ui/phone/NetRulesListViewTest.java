package zhs.betalee.ccCallBlocker.ui.phone;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.litesuits.orm.db.assit.QueryBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.liteorm.model.NetRule;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.ui.Screens;

@RunWith(RobolectricTestRunner.class)
public class NetRulesListViewTest extends Screens {

    @Test
    public void listsNetRulesAndCopiesAFoundOneIntoAnAllowRuleOnce() {
        orm().save(new NetRule("95588", "骚扰电话", null, "1700000000000"));
        NetRulesListView a = Robolectric.buildActivity(NetRulesListView.class,
                new Intent(app(), NetRulesListView.class)).setup().get();
        ListView list = a.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("95588", cell(list, 0, R.id.ai));
        assertEquals("骚扰电话", cell(list, 0, R.id.aj));
        assertEquals(View.GONE, a.findViewById(R.id.u).getVisibility());

        search(a, "9558");
        assertEquals("找不到规则", ShadowToast.getTextOfLatestToast());
        search(a, "95588");
        assertEquals("成功添加规则", ShadowToast.getTextOfLatestToast());
        search(a, "95588");
        assertEquals("已存在相同规则", ShadowToast.getTextOfLatestToast());
        QueryBuilder<RuleModel> q = new QueryBuilder<RuleModel>(RuleModel.class).whereEquals("type", 12);
        assertEquals(1, orm().query(q).size());
        assertEquals("95588", orm().query(q).get(0).getRule());
    }
}
