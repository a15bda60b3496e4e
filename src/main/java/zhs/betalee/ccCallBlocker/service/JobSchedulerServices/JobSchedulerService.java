/*
 * Keeps the call-blocking service running through a periodic system job. scheduleJob replaces all
 * of the app's scheduled jobs with one persisted job of id 1000 that repeats every 900000 ms, and
 * cancelJob removes it. Each time the job runs, onStartJob checks whether CCBlockerService reports
 * itself started and whether the enablephoneblocker preference is on. If blocking is enabled but
 * the service is down, it sends a broadcast with the app's own boot-completed action.
 */
package zhs.betalee.ccCallBlocker.service.JobSchedulerServices;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import zhs.betalee.ccCallBlocker.CCBlockerService;

@TargetApi(21)
public class JobSchedulerService extends JobService {

    @TargetApi(24)
    public static void scheduleJob(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler)context.getSystemService(
                    Context.JOB_SCHEDULER_SERVICE);

            // Job id 1000 is the id cancelJob cancels. The ComponentName points the system at this
            // class, which must be declared in the manifest as a job service.
            JobInfo.Builder builder = new JobInfo.Builder(1000,new ComponentName(context.getPackageName(),JobSchedulerService.class.getName()));
            // A persisted job needs the RECEIVE_BOOT_COMPLETED permission; without it, schedule
            // throws and the catch below only logs the error.
            builder.setPersisted(true);//设备重启后依然有效
            // 900000 ms is 15 minutes, the shortest periodic interval JobScheduler accepts from
            // API 24.
            builder.setPeriodic(900000);//毫秒，所需运行间隔
            if (scheduler != null) {
                // cancelAll drops every job this app has scheduled, so repeated calls to
                // scheduleJob leave exactly one job.
                scheduler.cancelAll();
                // 执行JobInfo
                scheduler.schedule(builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @TargetApi(24)
    public static void cancelJob(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null) {
                    jobScheduler.cancel(1000);
                    jobScheduler.cancelAll();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 拦截服务未运行且已启用拦截时，发送广播以启动服务。
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        if(!CCBlockerService.isStarted() && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("enablephoneblocker",false)){
            sendBroadcast(new Intent().setAction("cccallblocker.intent.action.BOOT_COMPLETED"));
        }
        // The check runs synchronously, so the job is finished here without a reschedule request.
        // The periodic schedule still runs it again at the next interval.
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Nothing is in flight when the system stops the job, so no retry is requested.
        return false;
    }

}
