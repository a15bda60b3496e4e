package zhs.betalee.ccCallBlocker.util.filesutils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Picks a writable folder with enough free space: the shared storage, then the app's external
 * files folder, then its internal files folder.
 */
public final class StorageUtils {

    private static Context appContext;

    private StorageUtils() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns the first candidate folder with at least minFreeBytes usable, or null when none has.
     */
    public static String getStoragePath(long minFreeBytes) {
        File[] candidates = {Environment.getExternalStorageDirectory(),
                appContext.getExternalFilesDir(null), appContext.getFilesDir()};
        for (File dir : candidates) {
            if (dir != null && dir.isDirectory() && dir.canWrite() && dir.getUsableSpace() >= minFreeBytes) {
                return dir.getAbsolutePath();
            }
        }
        return null;
    }
}
