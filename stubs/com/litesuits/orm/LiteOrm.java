// Stand-in for LiteOrm (not served): maps @Table/@Column models to SQLite tables in the file the config names.
package com.litesuits.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The key column is "_id" (integer primary key autoincrement). A table is created, if it does not
 * exist, from the @Column fields of the class and its superclasses the first time the class is used.
 * Every value goes in as a bind argument.
 */
public class LiteOrm {
    private static final String KEY = "_id";
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private final SQLiteOpenHelper helper;
    private final Set<String> tables = new HashSet<>();

    private LiteOrm(DataBaseConfig config) {
        helper = new SQLiteOpenHelper(config.context, config.dbName, null, config.dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static LiteOrm newSingleInstance(DataBaseConfig config) {
        return new LiteOrm(config);
    }

    public LiteOrm single() {
        return this;
    }

    public <T> ArrayList<T> query(Class<T> claxx) {
        return query(new QueryBuilder<>(claxx));
    }

    public synchronized <T> ArrayList<T> query(QueryBuilder<T> qb) {
        Class<T> claxx = qb.getQueryClass();
        WhereBuilder where = qb.getWhereBuilder();
        ArrayList<T> list = new ArrayList<>();
        try (Cursor c = db(claxx).query(tableName(claxx), null, where.createWhereString(),
                where.transToStringArray(), null, null, qb.getOrder())) {
            Constructor<T> constructor = claxx.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (c.moveToNext()) {
                T obj = constructor.newInstance();
                for (Field f : fields(claxx)) {
                    int i = c.getColumnIndex(f.getAnnotation(Column.class).value());
                    if (i >= 0 && !c.isNull(i)) {
                        f.set(obj, read(c, i, f.getType()));
                    }
                }
                list.add(obj);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    public synchronized long queryCount(Class<?> claxx) {
        return DatabaseUtils.queryNumEntries(db(claxx), tableName(claxx));
    }

    /** Inserts, or replaces the row with the same key or the same @Unique value; writes the id back. */
    public synchronized long save(Object obj) {
        return insert(db(obj.getClass()), obj);
    }

    public synchronized <T> int save(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return 0;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (T obj : collection) {
                ensureTable(db, obj.getClass());
                if (insert(db, obj) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    public synchronized int update(Object obj) {
        ContentValues values = values(obj);
        values.remove(KEY);
        return db(obj.getClass()).update(tableName(obj.getClass()), values, KEY + "=?", keyArg(obj));
    }

    public synchronized int delete(Object obj) {
        return db(obj.getClass()).delete(tableName(obj.getClass()), KEY + "=?", keyArg(obj));
    }

    public synchronized int delete(WhereBuilder where) {
        Class<?> claxx = where.getTableClass();
        return db(claxx).delete(tableName(claxx), where.createWhereString(), where.transToStringArray());
    }

    /** Deletes rows start..end (1-based, inclusive) in ascending order of orderColumn, or of _id when null. */
    public synchronized int delete(Class<?> claxx, long start, long end, String orderColumn) {
        if (start < 0 || end < start) {
            throw new IllegalArgumentException("start must be >= 0 and not above end");
        }
        long offset = Math.max(start - 1, 0);
        String table = tableName(claxx);
        SQLiteStatement statement = db(claxx).compileStatement("DELETE FROM " + table + " WHERE " + KEY
                + " IN (SELECT " + KEY + " FROM " + table + " ORDER BY "
                + (orderColumn == null ? KEY : orderColumn) + " ASC LIMIT ? OFFSET ?)");
        try {
            statement.bindLong(1, end - offset);
            statement.bindLong(2, offset);
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    public synchronized int deleteAll(Class<?> claxx) {
        return db(claxx).delete(tableName(claxx), null, null);
    }

    private SQLiteDatabase db(Class<?> claxx) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ensureTable(db, claxx);
        return db;
    }

    private void ensureTable(SQLiteDatabase db, Class<?> claxx) {
        String table = tableName(claxx);
        if (tables.contains(table)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        String separator = "";
        for (Field f : fields(claxx)) {
            String column = f.getAnnotation(Column.class).value();
            sql.append(separator).append(column);
            separator = ", ";
            if (KEY.equals(column)) {
                sql.append(" integer primary key autoincrement");
                continue;
            }
            // This stub has only two column types, text for String and integer for everything
            // else, whereas LiteOrm maps float and double fields to REAL.
            sql.append(f.getType() == String.class ? " text" : " integer");
            if (f.isAnnotationPresent(NotNull.class)) {
                sql.append(" not null");
            }
            if (f.isAnnotationPresent(Unique.class)) {
                sql.append(" unique");
            }
        }
        db.execSQL(sql.append(")").toString());
        tables.add(table);
    }

    private long insert(SQLiteDatabase db, Object obj) {
        try {
            long id = db.insertWithOnConflict(tableName(obj.getClass()), null, values(obj),
                    SQLiteDatabase.CONFLICT_REPLACE);
            if (id != -1) {
                Field key = keyField(obj.getClass());
                if (key.getType() == int.class || key.getType() == Integer.class) {
                    key.set(obj, (int) id);
                } else {
                    key.set(obj, id);
                }
            }
            return id;
        } catch (SQLException | IllegalAccessException e) {
            Log.w("LiteOrm", "save failed: " + e);
            return -1;
        }
    }

    /** Every column's value; the key only when it is set (not 0), so a new row gets a fresh id. */
    private static ContentValues values(Object obj) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(obj.getClass())) {
                String column = f.getAnnotation(Column.class).value();
                Object v = f.get(obj);
                if (v == null) {
                    values.putNull(column);
                } else if (v instanceof Number) {
                    // Any Number, a float or double too, is stored as its longValue here, so a
                    // fraction is dropped; LiteOrm keeps such values as real numbers.
                    if (!KEY.equals(column) || ((Number) v).longValue() != 0) {
                        values.put(column, ((Number) v).longValue());
                    }
                } else if (v instanceof Boolean) {
                    values.put(column, (Boolean) v ? 1 : 0);
                } else {
                    values.put(column, v.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    private static String[] keyArg(Object obj) {
        try {
            return new String[]{String.valueOf(keyField(obj.getClass()).get(obj))};
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object read(Cursor c, int i, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return c.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return c.getLong(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return c.getInt(i) != 0;
        }
        // Every other type is read as a String here, so a float or double field makes f.set throw
        // IllegalArgumentException, unlike LiteOrm.
        return c.getString(i);
    }

    private static Field keyField(Class<?> claxx) {
        for (Field f : fields(claxx)) {
            if (KEY.equals(f.getAnnotation(Column.class).value())) {
                return f;
            }
        }
        throw new IllegalArgumentException(claxx + " has no @Column(\"" + KEY + "\") field");
    }

    private static String tableName(Class<?> claxx) {
        for (Class<?> c = claxx; c != null; c = c.getSuperclass()) {
            Table table = c.getAnnotation(Table.class);
            if (table != null) {
                return table.value();
            }
        }
        return claxx.getName().replace('.', '_');
    }

    /** The @Column fields of the class chain, superclass fields first. */
    private static synchronized List<Field> fields(Class<?> claxx) {
        List<Field> list = FIELDS.get(claxx);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> c = claxx; c != null && c != Object.class; c = c.getSuperclass()) {
                int at = 0;
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Column.class) && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        list.add(at++, f);
                    }
                }
            }
            FIELDS.put(claxx, list);
        }
        return list;
    }
}
