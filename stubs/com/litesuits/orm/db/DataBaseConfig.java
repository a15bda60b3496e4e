// Stand-in for LiteOrm's DataBaseConfig (LiteOrm is not served): the database file and its version.
package com.litesuits.orm.db;

import android.content.Context;

public class DataBaseConfig {
    public Context context;
    public String dbName;
    public int dbVersion = 1;
    public boolean debugged;

    public DataBaseConfig(Context context, String dbName) {
        this.context = context.getApplicationContext();
        this.dbName = dbName;
    }
}
