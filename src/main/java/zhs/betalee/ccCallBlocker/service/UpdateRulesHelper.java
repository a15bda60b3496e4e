package zhs.betalee.ccCallBlocker.service;

import android.app.IntentService;
import android.content.Intent;

import com.litesuits.orm.db.assit.WhereBuilder;

import org.greenrobot.eventbus.EventBus;

import zhs.betalee.ccCallBlocker.androideventbus.bean.ReloadEvent;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;

public class UpdateRulesHelper extends IntentService {
    public UpdateRulesHelper() {
        super("UpdateRulesHelper");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This deletes every RuleModel of type 13, then posts a ReloadEvent so subscribers reload
        // their rules from the database.
        WhereBuilder netRuleDeleteBuilder = new WhereBuilder(RuleModel.class).equals("type",13);
        LiteOrmProvider.getLiteOrm(getApplicationContext()).delete(netRuleDeleteBuilder);
        EventBus.getDefault().post(new ReloadEvent());
    }
}
