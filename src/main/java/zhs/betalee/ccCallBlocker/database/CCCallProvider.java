/*
 * Exposes the blockedphone table of the app's SQLite database through a content provider.
 * URI_MATCHER sorts each URI into the whole table (code 1) or one row by id (code 2), and query,
 * update and delete branch on that code; other URIs throw IllegalArgumentException. The
 * DatabaseHelper is built in onCreate and opens the database lazily on the first read or write,
 * and update and delete notify observers of the URI afterwards.
 */
package zhs.betalee.ccCallBlocker.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CCCallProvider extends ContentProvider {
	private static final UriMatcher URI_MATCHER;
	/**
	 * Set in onCreate, which Android calls before query, update or delete.
	 */
	private DatabaseHelpers.DatabaseHelper dbHelper;
    /**
     * Column names of the blockedphone table as DatabaseHelpers creates it.
     */
    public static final String[] PROJECTION = new String[] {
        "_id", "number", "timestamp", "blockedrule", "status"
    };
	/**
	 * Its authority and path match the code-1 pattern of URI_MATCHER, so it addresses the whole
	 * table; appending a numeric id gives a code-2 URI.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://zhs.betalee.cccallblocker.CCCallProvider/blockedphone");

	public CCCallProvider() {
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		SQLiteDatabase sqlitedatabase = dbHelper.getWritableDatabase();
		switch(URI_MATCHER.match(uri)) {
		case 1:
			// A null selection deletes every row of the table.
			count = sqlitedatabase.delete("blockedphone", selection, selectionArgs);
			break;

		case 2:
			// The id comes from the URI and any caller selection is ANDed in parentheses, e.g.
			// .../blockedphone/7 with "status = ?" gives "_id = 7 and (status = ?)"; the id is
			// literal, so selectionArgs still bind only the caller's placeholders.
			String where = "_id = " + ContentUris.parseId(uri);
            where += selection != null ? " and (" + selection + ")" : "";
            count = sqlitedatabase.delete("blockedphone", where, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// The helper's database stays open: cursors from query still read it. Observers of the
		// URI are notified after every delete, even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch(URI_MATCHER.match(uri)) {
		case 1:
			return "vnd.android.cursor.dir/blockedphone";

		case 2:
			return "vnd.android.cursor.item/blockedphone";
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		return null;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelpers.DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
		SQLiteDatabase sqlitedatabase = dbHelper.getReadableDatabase();
		switch(URI_MATCHER.match(uri))
		{
		case 1:
			// Whole-table queries are capped at 500 rows, while single-row queries have no limit.
			return sqlitedatabase.query("blockedphone", projection, selection, selectionArgs, null, null, sort, "500");

		case 2:
			String where = "_id = " + ContentUris.parseId(uri);
            where += selection != null ? " and (" + selection + ")" : "";
			return sqlitedatabase.query("blockedphone", projection, where, selectionArgs, null, null,  sort);

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String selection, String[] selectionArgs) {
		int count;
		SQLiteDatabase sqlitedatabase = dbHelper.getWritableDatabase();
		switch(URI_MATCHER.match(uri))
		{
		case 1:
			count = sqlitedatabase.update("blockedphone", contentvalues, selection, selectionArgs);
			break;

		case 2:
			String where = "_id = " + ContentUris.parseId(uri);
            where += selection != null ? " and (" + selection + ")" : "";
			count = sqlitedatabase.update("blockedphone", contentvalues, where, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	static  {
		// NO_MATCH (-1) is the result for URIs that fit no pattern, and the switches send that
		// result to their default branch.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("zhs.betalee.cccallblocker.CCCallProvider", "blockedphone", 1);
		URI_MATCHER.addURI("zhs.betalee.cccallblocker.CCCallProvider", "blockedphone/#", 2);
	}
}
