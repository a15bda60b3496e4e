/*
 * Fetches a second Bmob UrlVerModel record and, when its urlver is newer, stores its fields under
 * "zhi_"-prefixed preference keys. Unlike AppVersionQuery it reports nothing back: an update, a
 * stale version and a parse error all end silently, and a Bmob error is only logged.
 */
package zhs.betalee.ccCallBlocker.util;

import android.content.SharedPreferences;
import android.util.Log;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListener;

import zhs.betalee.ccCallBlocker.database.bmobmodel.UrlVerModel;

public final class UrlVersionSync implements Runnable {
    final RemoteConfigFetcher fetcher;
    final SharedPreferences prefs;
    final SharedPreferences.Editor editor;
    public UrlVersionSync(RemoteConfigFetcher fetcher, SharedPreferences prefs, SharedPreferences.Editor editor) {
        this.fetcher = fetcher;
        this.prefs = prefs;
        this.editor = editor;
    }

    @Override
    public final void run() {
        BmobQuery<UrlVerModel> query = new BmobQuery<>();
        query.getObject("8BwY1116", new QueryListener<UrlVerModel>() {
            @Override
            public void done(UrlVerModel updateVersion, BmobException e) {
                if(e == null){
                    try {
                        // With nothing stored the threshold is 3: a server urlver of "4" stores
                        // all seven values and sets zhi_urlver to 4, while "3" changes nothing.
                        int storedUrlVer = prefs.getInt("zhi_urlver", 3);
                        if (Integer.parseInt(updateVersion.getUrlver()) > storedUrlVer) {
                            editor.putInt("zhi_urlver", Integer.parseInt(updateVersion.getUrlver()));
                            editor.putString("zhi_parse", updateVersion.getParse());
                            editor.putString("zhi_make", updateVersion.getMake());
                            editor.putString("zhi_desc", updateVersion.getDesc());
                            editor.putString("zhi_bei", updateVersion.getBei());
                            editor.putString("zhi_wei", updateVersion.getWei());
                            editor.putString("zhi_js", updateVersion.getJs());
                            editor.apply();
                        }
                    } catch (Exception ignored) {}
                } else{
                    Log.i("ccblocker", "失败：" + e.getMessage() + "," + e.getErrorCode());
                }
            }
        });
    }

}
