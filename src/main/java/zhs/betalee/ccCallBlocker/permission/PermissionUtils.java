/*
 * Checks permissions against this process's own pid and uid, and stops at the first one that is
 * not granted.
 */
package zhs.betalee.ccCallBlocker.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionUtils {

    /**
     * True only when every permission is granted to this app.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // With no permissions passed the loop never runs, so the answer is true.
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
