// Stand-in for the Bmob SDK's cloud file: its bytes are LocalStore's files/<filename>, downloaded into cacheDir/bmob/.
package cn.bmob.v3.datatype;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import cn.bmob.v3.LocalStore;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.DownloadFileListener;

public class BmobFile {
    private String filename;

    public String getFilename() {
        return filename;
    }

    public void download(final DownloadFileListener listener) {
        LocalStore.work(() -> {
            try {
                File source = new File(new File(LocalStore.dir(), "files"), filename);
                File folder = new File(LocalStore.context().getCacheDir(), "bmob");
                folder.mkdirs();
                File target = new File(folder, filename);
                Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                LocalStore.answer(() -> {
                    // Progress is reported once, at 100, and only after the whole copy has
                    // finished, whereas Bmob reports it as the bytes arrive.
                    listener.onProgress(100, target.length());
                    listener.done(target.getAbsolutePath(), null);
                });
            } catch (Exception e) {
                LocalStore.answer(() -> listener.done(null, new BmobException(9015, e.toString())));
            }
        });
    }
}
