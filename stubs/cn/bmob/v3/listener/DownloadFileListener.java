// Stand-in for the Bmob SDK's file download listener: the saved path, and progress in percent.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class DownloadFileListener {
    public abstract void done(String savePath, BmobException e);

    public abstract void onProgress(Integer value, long total);
}
