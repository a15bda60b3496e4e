/*
 * Turns a tapped inbox entry into a blocking rule of type 10. The address in cursor column 1 has
 * its country code removed, then every character except digits, '?' and '*'. The result is saved
 * as a RuleModel unless a type-10 rule with the same name already exists. Either way a ReloadEvent
 * is posted and the screen closes.
 */
package zhs.betalee.ccCallBlocker.ui;

import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import zhs.betalee.ccCallBlocker.androideventbus.bean.ReloadEvent;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;

public class AddressFormInbox extends CursorListActivity {

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        cursor.moveToPosition(position);
        String selectedNumber = cursor.getString(1);
        selectedNumber = NotificationHelper.stripCountryCode(selectedNumber);
        // For example, "138-1234 5678" becomes "13812345678"; any '?' or '*' characters are kept.
        selectedNumber = selectedNumber.replaceAll("[^\\d?*]", "");

        LiteOrm liteOrm = LiteOrmProvider.getLiteOrm(v.getContext());
        // The duplicate check uses name plus type 10, so the same number stored under another type
        // does not prevent this insert.
        QueryBuilder<RuleModel> qb = new QueryBuilder<RuleModel>(RuleModel.class).whereEquals(RuleModel.KEY_NAME, selectedNumber).whereAppendAnd()
                .whereEquals(RuleModel.KEY_TYPE, 10);
        List<RuleModel> list = liteOrm.query(qb);
        if (list.size() > 0) {
            // 已存在相同规则
            Toast.makeText(getApplication(), "已存在相同规则", Toast.LENGTH_SHORT).show();
        } else {
            // 添加规则并保存到数据库
            liteOrm.save(new RuleModel(selectedNumber, 10));
            Toast.makeText(getApplication(), "成功添加规则", Toast.LENGTH_SHORT).show();
        }
        //通知刷新列表
        EventBus.getDefault().post(new ReloadEvent());
        // The reload event is posted before finishing, whether or not a rule was added.
        finish();
    }
}
