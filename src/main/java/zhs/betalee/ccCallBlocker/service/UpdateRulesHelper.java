/*
 * Deletes all stored RuleModel rows whose type equals 13, then posts a ReloadEvent on the default
 * EventBus; both steps run on the IntentService worker thread for each start intent.
 */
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
        // The delete goes first so that subscribers handling the ReloadEvent read rules without
        // the type-13 rows.
        LiteOrmProvider.getLiteOrm(getApplicationContext()).delete(new WhereBuilder(RuleModel.class).equals(RuleModel.KEY_TYPE,13));
        EventBus.getDefault().post(new ReloadEvent());
    }
}
