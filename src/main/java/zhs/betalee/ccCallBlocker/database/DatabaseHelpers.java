/*
 * Creates and versions the SQLite file "database" holding the rules and blockedphone tables.
 * onCreate builds both tables at the current schema, while onUpgrade applies, in order, each step
 * whose threshold lies above the old version.
 */
package zhs.betalee.ccCallBlocker.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelpers {
	public static final class DatabaseHelper extends SQLiteOpenHelper
	{
		@Override
		public final void onCreate(SQLiteDatabase sqlitedatabase)
		{
			// A fresh install gets the description column here, so the version-4 upgrade step runs
			// only on older files.
			sqlitedatabase.execSQL("create table rules(_id integer primary key autoincrement, rule text not null, type integer, description text);");
            sqlitedatabase.execSQL("create table blockedphone(_id integer primary key autoincrement, number text not null, timestamp integer, blockedrule  text, status integer);");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion) {
			// Type 11 is rewritten to 10 on any upgrade from version 2 or below, including one
			// from 2 straight to 4.
			if (oldVersion < 3){
				// A failed step prints a message and the next step still runs.
				try {
					sqlitedatabase.execSQL("Update rules set type = 10 where type = 11");
				}
				catch (SQLException e) {
					System.out.println("onUpgrade Error!");
				}
			}
			if(oldVersion < 4) {
				try {
					sqlitedatabase.execSQL("alter table rules add description text");
				}
				catch (SQLException e) {
					System.out.println("onUpgrade Error!");
				}
			}
		}

		public DatabaseHelper(Context context)
		{
			super(context, "database", null, 4);
		}
	}


}
