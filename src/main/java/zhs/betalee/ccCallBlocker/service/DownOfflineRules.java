/*
 * Downloads call-blocking rules from the Bmob backend into the local LiteOrm NetRule table, either
 * as a full zipped offline package or as paged incremental updates. onHandleIntent checks a manual
 * flag, or a ten-hour interval together with a preference, and then hands all further work to
 * CCBlockerService's executor. A DbFile query decides for each record: if the server count is more
 * than 10,000 above the local row count, the package file is downloaded, digest-checked, unzipped
 * and parsed line by line into NetRule batches. Otherwise, NetRuleModel rows updated after the
 * stored time are counted and then fetched in 200-row pages. Both paths write the
 * "lastdownnetrules" time in the "ver" preferences, which gates the next run and filters the next
 * incremental query.
 */
package zhs.betalee.ccCallBlocker.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.DownloadFileListener;
import cn.bmob.v3.listener.FindListener;

import com.b.a.f;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.essentials.StringUtils;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.database.bmobmodel.DbFile;
import zhs.betalee.ccCallBlocker.database.bmobmodel.NetRuleModel;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.NetworkUtils;
import zhs.betalee.ccCallBlocker.liteorm.model.NetRule;
import zhs.betalee.ccCallBlocker.util.filesutils.FileUtils;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;
import zhs.betalee.ccCallBlocker.util.StringDecoder;

public class DownOfflineRules extends IntentService {
    /**
     * Buffer of parsed rules for the offline-package import, shared between the background
     * callbacks that assign it and onDestroy, which clears it and sets it to null.
     */
    ArrayList<NetRule> netRules;
    private int startState = 1;
    public DownOfflineRules() {
        super("DownOfflineRules");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check is needed because the field is only assigned once a download or count
        // callback has run, which may not have happened before the service is destroyed.
        if(netRules!=null) {
            netRules.clear();
            netRules=null;
        }
    }
    /**
     * Progress counters for the incremental path; each page callback adds to them, and they are
     * reset to zero before the pages are scheduled.
     */
    int loadedPageCount=0;
    int loadedRuleCount=0;
    @Override
    protected void onHandleIntent(Intent intent) {
        // The "manual" extra bypasses both the time interval and the "networkblock" preference
        // check below.
        boolean force=intent.getBooleanExtra("manual",false);
        SharedPreferences settings = getSharedPreferences("ver", Context.MODE_PRIVATE);
        long lastupdate=settings.getLong("lastdownnetrules",System.currentTimeMillis()-72000000L-5000L);
        // Captured once here and used as the lower bound on "updatedAt" for every incremental
        // query in this run.
        Date lastUpdateTime=new Date(lastupdate);
        // An automatic run needs two things: at least 36,000,000 ms (10 hours) since the stored
        // time, and "networkblock" set true in the default preferences. For example, a stored time
        // from 9 hours ago skips the run unless it is manual.
        if(force||(System.currentTimeMillis()>=lastupdate+36000000L&&
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("networkblock",false))
                ) {
            // The SDK is initialized on every qualifying run, before any BmobQuery is built.
            Bmob.initialize(getApplicationContext(), new String(StringDecoder.decode("MjlhMGFjM2E2OTg1ZDU3NmMxYmZiNWM3YWZmYTIyZmU=")), "fir");
            // onHandleIntent returns straight after queuing this task, so the downloads and
            // database writes run on the executor thread and in Bmob callbacks, not on the
            // IntentService worker thread.
            CCBlockerService.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(2000);
                    // Without a connection, a notification asks the user to connect, and nothing
                    // else is queried.
                    if(!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        NotificationHelper.showLinkNotification(getApplicationContext(), "请连接网络再升级数据...");
                        return ;
                    }
                    // The local row count is read once and compared against every DbFile record
                    // returned below.
                    long liteDbCount=LiteOrmProvider.getLiteOrm(getApplicationContext()).queryCount(NetRule.class);
                    BmobQuery<DbFile> offlineQ=new BmobQuery<>();
                    offlineQ.findObjects( new FindListener<DbFile>() {
                        @Override
                        public void done(List<DbFile> list, BmobException e) {
                            if (e == null) {
                                for (DbFile record:list){
                                    // The server-side rule total advertised by this DbFile record,
                                    // used only for the full-versus-incremental choice.
                                    int newCount=record.getCount();
                                    f.c("Offline Count: " + newCount);
                                    BmobQuery query=new BmobQuery<>();
                                    // Example: with a server count of 120,000 and 100,000 local
                                    // rows, 110,000 > 100,000 selects the package. With 115,000
                                    // local rows, the test fails and the incremental path is used.
                                    if(newCount-10000>liteDbCount) {
                                        // local data lags far behind: fetch the full offline package
                                        query.findObjects(new FindListener<DbFile>() {
                                            @Override
                                            public void done(List<DbFile> fileRecords, BmobException queryError) {
                                                if (queryError == null) {
                                                    // Each returned record that carries a V8 file starts
                                                    // its own download; records whose file is null are
                                                    // passed over.
                                                    for (final DbFile fileRecord : fileRecords) {
                                                        final BmobFile bmobFile=fileRecord.getV8();
                                                        if(bmobFile!=null){
                                                            bmobFile.download(new DownloadFileListener() {
                                                                @Override
                                                                public void done(String savePath, BmobException e) {
                                                                    if (e == null) {
                                                                        f.a("下载成功");
                                                                        CCBlockerService.getExecutor().execute(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // The downloaded file is looked up by its file name
                                                                                // under cacheDir/bmob; the savePath argument is not
                                                                                // used.
                                                                                File dbFile = new File(getApplicationContext().getCacheDir() + "/bmob/", bmobFile.getFilename());
                                                                                FileUtils.init();
                                                                                boolean allVerifiedOK;
                                                                                String digest=fileRecord.getMd5();
                                                                                // Verification fails when the record has no digest,
                                                                                // when the digest cannot be computed, or when the
                                                                                // two strings differ ignoring case; only a match
                                                                                // lets the import proceed.
                                                                                if(TextUtils.isEmpty(digest)){
                                                                                    Log.e(FileUtils.TAG, "MD5 string empty or updateFile null");
                                                                                    allVerifiedOK = false;
                                                                                }else {
                                                                                    String calculatedDigest = FileUtils.calculateDigest(dbFile);
                                                                                    if(calculatedDigest != null){
                                                                                        Log.v(FileUtils.TAG, "Calculated digest: " + calculatedDigest);
                                                                                        Log.v(FileUtils.TAG, "Provided digest: " + digest);

                                                                                        allVerifiedOK = calculatedDigest.equalsIgnoreCase(digest);
                                                                                    }else {
                                                                                        Log.e(FileUtils.TAG, "calculatedDigest null");
                                                                                        allVerifiedOK = false;
                                                                                    }
                                                                                }
                                                                                if(allVerifiedOK) {
                                                                                    try {
                                                                                        FileUtils.init();
                                                                                        // The archive is extracted into the cache directory;
                                                                                        // an IOException logs the error and ends this task
                                                                                        // before any rows are written.
                                                                                        FileUtils.unzip(dbFile.getAbsolutePath(), getApplicationContext().getCacheDir().getAbsolutePath());
                                                                                    } catch (IOException e1) {
                                                                                        e1.printStackTrace();
                                                                                        return;
                                                                                    }
                                                                                    // The zip is removed once extracted, whether or not
                                                                                    // the parse below succeeds.
                                                                                    if (!dbFile.delete())
                                                                                        f.b("downloaded file delete failed.");
                                                                                    // The archive is expected to contain ol.db at its
                                                                                    // top level, which is read as text lines below.
                                                                                    File file = new File(getApplicationContext().getCacheDir().getAbsolutePath() + "/ol.db");
                                                                                    try {
                                                                                        if (!file.exists()) {
                                                                                            throw new FileNotFoundException("Not found: " + file);
                                                                                        }
                                                                                        if (!file.isFile()) {
                                                                                            throw new IOException("Not a file: " + file);
                                                                                        }
                                                                                    } catch (FileNotFoundException e1) {
                                                                                        e1.printStackTrace();
                                                                                    } catch (IOException e1) {
                                                                                        e1.printStackTrace();
                                                                                    }
                                                                                    // Both streams are closed on every path, before the
                                                                                    // catch and the finally below.
                                                                                    try (InputStream rulesListStream = new FileInputStream(file);
                                                                                         BufferedReader rulesStreamReader = new BufferedReader(new InputStreamReader(rulesListStream))) {
                                                                                        String line;
                                                                                        // The first line is a header and is read and dropped
                                                                                        // before parsing.
                                                                                        rulesStreamReader.readLine();//ignore first line title
                                                                                        netRules = new ArrayList<NetRule> (5000);
                                                                                        while ((line=rulesStreamReader.readLine()) != null) {
                                                                                            // Each remaining line is split on commas, and the
                                                                                            // resulting fields are passed to the NetRule
                                                                                            // constructor.
                                                                                            String[] sections=StringUtils.split(line,',');
                                                                                            netRules.add(new NetRule(sections));
                                                                                            if(netRules.size()>=5000) {
                                                                                                LiteOrmProvider.getLiteOrm(getApplicationContext()).save(netRules);
                                                                                                netRules.clear();
                                                                                            }
                                                                                        }
                                                                                        // Saves whatever is left after the last full batch;
                                                                                        // this can be an empty list when the line count is a
                                                                                        // multiple of 5,000.
                                                                                        LiteOrmProvider.getLiteOrm(getApplicationContext()).save(netRules);
                                                                                        SharedPreferences.Editor editor = settings.edit();
                                                                                        // Stores the package's own last-update time, so the
                                                                                        // next incremental query only asks for rows changed
                                                                                        // after the package was built. A non-numeric value
                                                                                        // throws and is caught by the handler below, after
                                                                                        // the rows are already saved.
                                                                                        editor.putLong("lastdownnetrules", Long.parseLong(fileRecord.getLastupdate()));
                                                                                        editor.apply();
                                                                                        // The notification reports the total NetRule row
                                                                                        // count after the import, not just the number of
                                                                                        // rows added by this run.
                                                                                        NotificationHelper.showLinkNotification(getApplicationContext(), "获取离线" +
                                                                                                    LiteOrmProvider.getLiteOrm(getApplicationContext()).queryCount(NetRule.class)
                                                                                                + "数据成功");
                                                                                    } catch (Exception e1) {
                                                                                        e1.printStackTrace();
                                                                                    } finally {
                                                                                        // The extracted file is removed in finally, so it is
                                                                                        // deleted whether parsing succeeds or throws.
                                                                                        if (!file.delete())
                                                                                            f.b("downloaded file delete failed.");
                                                                                    }

                                                                                } else{
                                                                                    f.b("Offline file md5 not match!");
                                                                                }
                                                                            }
                                                                        } );
                                                                    } else {
                                                                        f.a("下载失败：" + e.getErrorCode() + "," + e.getMessage());
                                                                    }
                                                                }

                                                                @Override
                                                                public void onProgress(Integer value, long total) {
                                                                    // Only values whose last digit is 0–4 post a
                                                                    // notification; for example, 40 and 43 post one, but
                                                                    // 45–49 do not.
                                                                    if (value % 10 < 5)
                                                                        NotificationHelper.showLinkNotification(getApplicationContext(), "获取离线数据进度" + value + "%");
                                                                }
                                                            });
                                                        }
                                                    }
                                                } else {

                                                    f.a("查询失败：" + queryError.getMessage());
                                                    // A failed DbFile query shows its message and error
                                                    // code, and nothing is downloaded for it.
                                                    NotificationHelper.showLinkNotification(getApplicationContext(),"查询失败："+queryError.getMessage()+","+queryError.getErrorCode());
                                                }
                                            }
                                        });
                                        // After the package path, the incremental count below is
                                        // skipped for this record.
                                        continue;
                                    }else if (liteDbCount>250000) {
                                        // When the local table holds over 250,000 rows, 10,000 are
                                        // removed through the ORM's range delete before the
                                        // incremental count below.
                                        LiteOrmProvider.getLiteOrm(getApplicationContext()).delete(NetRule.class, 1, 10000, null);
                                        // The incremental count covers only NetRuleModel rows
                                        // whose updatedAt is later than the stored time.
                                        query.addWhereGreaterThan("updatedAt", new BmobDate(lastUpdateTime));
                                    }else{
                                        query.addWhereGreaterThan("updatedAt", new BmobDate(lastUpdateTime));
                                    }
                                    // The count decides whether to fetch anything and how many
                                    // pages to request.
                                    query.count(NetRuleModel.class, new CountListener() {
                                        @Override
                                        public void done(Integer count, BmobException e) {
                                            if(e==null) {
                                                 // More than 30,000 changed rows needs Wi-Fi, and the
                                                 // count is capped at 50,000; zero changed rows ends
                                                 // the update with nothing fetched.
                                                 if(count>30000){
                                                     if(!NetworkUtils.isWifiConnected(getApplicationContext())) {
                                                         NotificationHelper.showLinkNotification(getApplicationContext(), "请连接WIFI再升级数据...");
                                                         return;
                                                     }
                                                     if(count>50000)count=50000;
                                                 }else if(count==0)return;
                                                netRules=new ArrayList<>();
                                                int limit=200;
                                                // Example: a count of 450 gives 450/200+1 = 3 pages,
                                                // with skips of 400, 200 and 0. A count of 400 also
                                                // gives 3 pages, and the skip-400 page comes back
                                                // empty.
                                                int pageN=count/limit+1;
                                                // Connectivity is checked again here, because the
                                                // count callback can arrive after the earlier check
                                                // was made.
                                                if(!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                                    NotificationHelper.showLinkNotification(getApplicationContext(), "请连接网络再升级数据...");
                                                    return;
                                                }
                                                f.a("pageN:%s ,limit:%s ,count:%s",pageN,limit,count);
                                                loadedPageCount=0;
                                                loadedRuleCount=0;
                                                // pages are requested from the last to the first, 600 ms apart
                                                for (int page=0;page<pageN;page++) {
                                                    // The first iteration takes the largest skip.
                                                    // Because results are sorted newest first, the
                                                    // oldest changes are requested first and the newest
                                                    // last.
                                                    final int skip = (pageN-page - 1) * limit;
                                                    // new Handler() binds to the calling thread's
                                                    // Looper, so this callback must run on a thread that
                                                    // has one. Page N is posted with a delay of N×600
                                                    // ms; at the 50,000 cap, that is 251 pages, with the
                                                    // last one sent 150,000 ms after the first.
                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            BmobQuery<NetRuleModel> updateQuery=new BmobQuery<NetRuleModel>();
                                                            // A descending updatedAt order makes skip 0 the
                                                            // newest rows; the skip and limit values then select
                                                            // a fixed window of that order.
                                                            updateQuery.order("-updatedAt");
                                                            updateQuery.setLimit(limit);
                                                            updateQuery.setSkip(skip);
                                                            updateQuery.findObjects(new FindListener<NetRuleModel>() {
                                                                @Override
                                                                public void done(List<NetRuleModel> list, BmobException e) {
                                                                    if(e==null){
                                                                        int size=list.size();
                                                                        if (size>0) {
                                                                            ArrayList<NetRule> newRules=new ArrayList<>(limit);
                                                                            for (int i = 0; i < size; i++) {
                                                                                newRules.add(new NetRule(list.get(i)));
                                                                            }
                                                                            LiteOrmProvider.getLiteOrm(getApplicationContext()).save(newRules);
                                                                            SharedPreferences.Editor editor = settings.edit();
                                                                            // The first row of a descending page is its newest,
                                                                            // so as pages arrive from oldest to newest, the
                                                                            // stored time moves forward. It also records
                                                                            // progress if later pages fail.
                                                                            editor.putLong("lastdownnetrules", Long.parseLong(list.get(0).getLastupdate()));
                                                                            editor.apply();
                                                                            loadedPageCount++;
                                                                            loadedRuleCount += size;
                                                                            // skip/limit recovers the page index; for example,
                                                                            // skip 400 with limit 200 logs page 2.
                                                                            f.a("第%s页,数据%s ,加载完成%s ,%s",skip/limit,size,loadedRuleCount,list.get(0).getLastupdate());
                                                                        } else {
                                                                           f.a("没有数据了");
                                                                        }
                                                                    }else {
                                                                        f.a("查询失败:%s,%s", e.getMessage(), e.getErrorCode());
                                                                        // A failed page is reported, but the other scheduled
                                                                        // pages still run independently.
                                                                        NotificationHelper.showLinkNotification(getApplicationContext(),"查询失败:" + e.getMessage() + "," + e.getErrorCode());
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }, page * 600);
                                                }
                                                loadedPageCount=0;
                                            }else {
                                                // If the count query fails, a notification shows its
                                                // message and error code, and no pages are
                                                // scheduled.
                                                NotificationHelper.showLinkNotification(getApplicationContext(), "升级失败：" + e.getMessage() + "," + e.getErrorCode());
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });



                }
            });
        }
    }
}
