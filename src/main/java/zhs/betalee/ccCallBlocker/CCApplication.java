/*
 * Turns event logging off for the whole process at startup by installing a LogSwitch whose
 * isEnabled returns false.
 */
package zhs.betalee.ccCallBlocker;

import android.app.Application;

import com.logging.core.EventLogger;
import com.logging.core.LogSwitch;

public class CCApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

       EventLogger.setLogSwitch(new LogSwitch() {
            @Override
            public boolean isEnabled() {
                return false;
            }
        });
    }
}
