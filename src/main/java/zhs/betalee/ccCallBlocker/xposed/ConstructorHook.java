package zhs.betalee.ccCallBlocker.xposed;

import android.app.ActivityThread;
import android.content.Context;

import com.litesuits.orm.db.assit.QueryBuilder;

import de.robv.android.xposed.XC_MethodHook;

import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;

/**
 * Runs after the incoming-call notifier is built in the phone process: takes that process's
 * context and loads the block (10) and allow (12) rules from this app's database into the hook.
 * The rules are read once per notifier; later edits apply when the phone process builds it again.
 */
public class ConstructorHook extends XC_MethodHook {

    private final CallHandlerHook hook;

    public ConstructorHook(CallHandlerHook hook) {
        this.hook = hook;
    }

    @Override
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
        hook.context = ActivityThread.currentApplication();
        // The database lives in this app's data directory, so it is opened through a context of
        // this package rather than the phone's own.
        Context appContext = hook.context.createPackageContext("zhs.betalee.ccCallBlocker",
                Context.CONTEXT_IGNORE_SECURITY);
        CallHandlerHook.liteOrm = LiteOrmProvider.getLiteOrm(appContext);
        hook.blockRules = CallHandlerHook.liteOrm.query(
                new QueryBuilder<RuleModel>(RuleModel.class).whereEquals("type", 10));
        hook.allowRules = CallHandlerHook.liteOrm.query(
                new QueryBuilder<RuleModel>(RuleModel.class).whereEquals("type", 12));
    }
}
