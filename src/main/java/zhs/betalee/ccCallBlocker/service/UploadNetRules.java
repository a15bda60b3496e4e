/*
 * Records a blocked call as a network rule and reconciles it with a Bmob cloud table. For each
 * intent it builds a NetRuleModel from the incoming number, the location looked up for it, the
 * blocked-rule text and the current time. On the shared CCBlockerService executor it saves that
 * record locally through LiteOrm, waits five seconds, and stops if no network is available.
 * Otherwise it queries the cloud for rows with the same rule. Every match is updated with a new
 * timestamp and a higher block count; if none match, the new record is created. All cloud calls
 * are asynchronous, and their results are only logged.
 */
package zhs.betalee.ccCallBlocker.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.b.a.f;
import com.litesuits.orm.LiteOrm;

import java.util.List;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.database.bmobmodel.NetRuleModel;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.NetworkUtils;
import zhs.betalee.ccCallBlocker.liteorm.model.NetRule;
import zhs.betalee.ccCallBlocker.util.StringDecoder;
import zhs.betalee.ccCallBlocker.util.location.PhoneLocator;

public class UploadNetRules extends IntentService {

    public UploadNetRules() {
        super("UploadNetRules");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //初始化Bmob
        Bmob.initialize(this.getApplicationContext(), new String(StringDecoder.decode("MjlhMGFjM2E2OTg1ZDU3NmMxYmZiNWM3YWZmYTIyZmU=")), "fir");
        //获取号码所在地信息
        final String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // The location goes into the model together with the number, the blockedrule extra and the
        // timestamp.
        String location = PhoneLocator.getInstance(this.getApplicationContext()).lookup(incomingNumber);
        //实例化传入Bmob的数据体
        final NetRuleModel ruleModel = new NetRuleModel(incomingNumber, intent.getStringExtra("blockedrule"), location, Long.toString(System.currentTimeMillis()));

        // onHandleIntent returns right after queuing this runnable, so all storage and network
        // work happens on the executor's thread. The runnable uses the final incomingNumber and
        // ruleModel it captures.
        CCBlockerService.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                //先存储到本地
                LiteOrm liteOrm = LiteOrmProvider.getLiteOrm(UploadNetRules.this.getApplicationContext());
                // The local copy is written before the network check, so the rule is kept even
                // when the upload is skipped.
                liteOrm.save(new NetRule(ruleModel));

                //暂停5秒
                SystemClock.sleep(5000);
                //检查网络可用性
                if (!NetworkUtils.isNetworkAvailable(UploadNetRules.this.getApplicationContext())) return;

                //查找符合相同拦截模式的号码
                BmobQuery<NetRuleModel> query = new BmobQuery<>();
                // Rows match on KEY_RULE alone, so several cloud rows can match and each one is
                // updated below.
                query.addWhereEqualTo(NetRuleModel.KEY_RULE, ruleModel.getRule());
                //执行查询方法
                query.findObjects(new FindListener<NetRuleModel>() {
                    @Override
                    public void done(List<NetRuleModel> rules, BmobException e) {
                        if (e == null) {
                            // An empty result means no cloud row has this rule yet, which selects
                            // the create branch.
                            if (rules.size() > 0) {
                                //找到相同模式的号码则只更新数据
                                for (final NetRuleModel model : rules) {
                                    model.setLastupdate(Long.toString(System.currentTimeMillis()));//更新时间
                                    // A null blocked-rule text leaves the existing cloud value in
                                    // place instead of overwriting it.
                                    if (ruleModel.getBlockedrule() != null)
                                        model.setBlockedrule(ruleModel.getBlockedrule());//更新拦截规则描述
                                    model.setDescri(ruleModel.getDescri());//更新号码说明
                                    // The block count rises by one each time a report matches this
                                    // row, applied when update runs.
                                    model.increment(NetRuleModel.KEY_BLOCK_COUNT);//累加本条数据拦截次数
                                    // Each match gets its own asynchronous update by objectId, and
                                    // the loop does not wait for the results.
                                    model.update(model.getObjectId(), new UpdateListener() {
                                        @Override
                                        public void done(BmobException e) {
                                            if (e == null) {
                                                f.a("更新成功：%s", model.getUpdatedAt());
                                            } else {
                                                f.a("更新失败：%s,%s", e.getMessage(), e.getErrorCode());
                                            }
                                        }
                                    });
                                }
                            } else {
                                //没有相同模式的号码，则上传数据
                                ruleModel.save(new SaveListener() {
                                    @Override
                                    public void done(Object o, BmobException e) {
                                        reportResult(e);
                                    }
                                    // A failed create is logged and not retried, but the local
                                    // copy saved earlier remains.
                                    private void reportResult(BmobException e) {
                                        if(e==null){
                                            f.a("创建数据成功：%s", ruleModel.getObjectId());
                                        }else{
                                            f.a("创建数据失败：%s", e.getMessage());
                                        }
                                    }
                                });
                            }
                        } else {
                            // When the query fails, the flow ends here and neither update nor
                            // create runs.
                            f.a("查询失败：%s,%s", e.getMessage(), e.getErrorCode());
                        }
                    }
                });
            }
        });
    }
}
