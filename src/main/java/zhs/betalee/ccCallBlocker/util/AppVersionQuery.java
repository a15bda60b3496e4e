/*
 * Queries one Bmob UrlVerModel record, stores its lookup settings in preferences when its urlver
 * is newer than the stored one, and reports whether the server's version name is newer than the
 * installed app's. run only starts the query; the result arrives in the QueryListener, which
 * writes through the given editor and then calls the callback once. When Bmob returns an error, a
 * log line is written and the callback is not called.
 */
package zhs.betalee.ccCallBlocker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import zhs.betalee.ccCallBlocker.database.bmobmodel.UrlVerModel;

public final class AppVersionQuery implements Runnable {

    final RemoteConfigFetcher fetcher;
    final SharedPreferences prefs;
    final SharedPreferences.Editor editor;
    final Context context;
    final RemoteConfigFetcher.CheckCallback callback;
    public AppVersionQuery(RemoteConfigFetcher fetcher, SharedPreferences prefs, SharedPreferences.Editor editor, Context context, RemoteConfigFetcher.CheckCallback callback) {
        this.fetcher = fetcher;
        this.prefs = prefs;
        this.editor = editor;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void run() {
        BmobQuery<UrlVerModel> query = new BmobQuery<>();
        query.getObject("017f36a8f3", new QueryListener<UrlVerModel>() {

            @Override
            public void done(UrlVerModel updateVersion, BmobException e) {
                if(e == null){
                    boolean success = false;
                    String serverVersion = null;
                    try {
                        // A missing "urlver" counts as 1, so a server urlver of 2 or more replaces
                        // the defaults; a non-numeric server urlver throws into the catch with
                        // success false and serverVersion null.
                        int storedUrlVer = prefs.getInt("urlver", 1);
                        if(Integer.parseInt(updateVersion.getUrlver()) > storedUrlVer) {
                            editor.putInt("urlver", Integer.parseInt(updateVersion.getUrlver()));
                            editor.putString("parse", updateVersion.getParse());
                            editor.putString("make", updateVersion.getMake());
                            editor.putString("desc", updateVersion.getDesc());
                            editor.putString("bei", updateVersion.getBei());
                            editor.putString("wei", updateVersion.getWei());
                            editor.putString("js", updateVersion.getJs());
                            // These keys are the ones fetchRemoteConfig reads, and apply runs
                            // before the version comparison, so a stored update survives a later
                            // parse failure.
                            editor.apply();
                        }
                        String localVer = context.getPackageManager().getPackageInfo("zhs.betalee.ccCallBlocker",0).versionName;

                        // Only the first four dot-separated parts are compared; a version with
                        // fewer parts throws an index exception and leaves success false.
                        String[] localVers = org.greenrobot.essentials.StringUtils.split(localVer, '.');
                        int localNumA = Integer.parseInt(localVers[0]);
                        int localNumB = Integer.parseInt(localVers[1]);
                        int localNumC = Integer.parseInt(localVers[2]);
                        int localNumD = Integer.parseInt(localVers[3]);

                        serverVersion = new String(StringDecoder.decode(updateVersion.getVersionName()));
                        String[] serverVers = org.greenrobot.essentials.StringUtils.split(serverVersion, '.');
                        int serverNumA = Integer.parseInt(serverVers[0]);
                        int serverNumB = Integer.parseInt(serverVers[1]);
                        int serverNumC = Integer.parseInt(serverVers[2]);
                        int serverNumD = Integer.parseInt(serverVers[3]);
                        success = (serverNumA > localNumA)
                                || (serverNumA == localNumA && serverNumB > localNumB)
                                || (serverNumA == localNumA && serverNumB == localNumB && serverNumC > localNumC)
                                || (serverNumA == localNumA && serverNumB == localNumB && serverNumC == localNumC && serverNumD > localNumD);

                    } catch (Exception e2){
                        e2.printStackTrace();
                    } finally {
                        // Reached after success or any exception. serverVersion is null if the
                        // failure came before decoding.
                        callback.onResult(success, null, serverVersion);
                    }
                } else{
                    // Errors end here without the callback, so a caller waiting on it gets no
                    // result.
                    Log.i("ccblocker", "失败：" + e.getMessage() + "," + e.getErrorCode());
                }
            }
        });
    }
}
