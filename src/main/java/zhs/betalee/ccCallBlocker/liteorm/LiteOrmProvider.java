/*
 * Hands out one process-wide LiteOrm instance over the same "database" file that DatabaseHelpers
 * manages, built lazily on the first request.
 */
package zhs.betalee.ccCallBlocker.liteorm;

import android.content.Context;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.DataBaseConfig;

import zhs.betalee.ccCallBlocker.database.DatabaseHelpers;

public class LiteOrmProvider {

    /**
     * volatile lets the unsynchronized first null check see a fully built instance; the second
     * check inside the lock stops two threads from both building one.
     */
    private static volatile LiteOrm liteOrm;

    private LiteOrmProvider() {
    }

    public static LiteOrm getLiteOrm(Context context){
        if (liteOrm == null) {
            synchronized (LiteOrmProvider.class) {
                if (liteOrm == null) {
                    // DatabaseHelpers makes (or upgrades) rules and blockedphone before the ORM opens the file at version 4.
                    new DatabaseHelpers.DatabaseHelper(context.getApplicationContext()).getWritableDatabase().close();
                    DataBaseConfig dbConfig = new DataBaseConfig(context.getApplicationContext(), "database");
                    // Version 4 matches DatabaseHelper, so both open the file at the same version.
                    dbConfig.dbVersion = 4;
                    dbConfig.debugged = false;
                    liteOrm = LiteOrm.newSingleInstance(dbConfig);
                }
            }
        }
        // The context is used only on the first call; later calls return single() of the stored
        // instance.
        return liteOrm.single();
    }
}
