// Stand-in for the Bmob cloud query: filters, orders, pages and counts a LocalStore table.
package cn.bmob.v3;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

public class BmobQuery<T> {
    private final List<String> keys = new ArrayList<>();
    private final List<Boolean> greater = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();
    private String order;
    private int limit = 10;
    private int skip;

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        keys.add(key);
        greater.add(false);
        values.add(value);
        return this;
    }

    public BmobQuery<T> addWhereGreaterThan(String key, Object value) {
        keys.add(key);
        greater.add(true);
        values.add(value);
        return this;
    }

    /** One key; a leading '-' sorts it newest (largest) first. */
    public BmobQuery<T> order(String order) {
        this.order = order;
        return this;
    }

    public BmobQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public BmobQuery<T> setSkip(int skip) {
        this.skip = skip;
        return this;
    }

    /** The table is the listener's type argument. */
    @SuppressWarnings("unchecked")
    public void findObjects(final FindListener<T> listener) {
        final Class<?> type = LocalStore.typeOf(listener);
        LocalStore.work(() -> {
            List<T> found = new ArrayList<>();
            BmobException error = null;
            try {
                List<JsonElement> rows = matching(type);
                if (order != null) {
                    // The whole string is taken as one field name, unlike Bmob, which sorts on
                    // several comma-separated keys such as "-score,createdAt"; here that string
                    // names no stored field, so every row compares as missing and keeps its file
                    // order.
                    final String key = order.startsWith("-") ? order.substring(1) : order;
                    Comparator<JsonElement> byKey = (a, b) -> compare(a.getAsJsonObject().get(key), b.getAsJsonObject().get(key));
                    rows.sort(order.startsWith("-") ? byKey.reversed() : byKey);
                }
                for (int i = skip; i < rows.size() && i < skip + limit; i++) {
                    found.add((T) LocalStore.GSON.fromJson(rows.get(i), type));
                }
            } catch (Exception e) {
                error = new BmobException(9015, e.toString());
            }
            final BmobException e = error;
            LocalStore.answer(() -> listener.done(e == null ? found : null, e));
        });
    }

    /** The record objectId of the listener's table. */
    @SuppressWarnings("unchecked")
    public void getObject(final String objectId, final QueryListener<T> listener) {
        final Class<?> type = LocalStore.typeOf(listener);
        LocalStore.work(() -> {
            T found = null;
            BmobException error = null;
            try {
                JsonElement row;
                synchronized (LocalStore.class) {
                    row = LocalStore.find(LocalStore.read(type.getSimpleName()), objectId);
                }
                if (row == null) error = new BmobException(101, "object not found for " + objectId + ".");
                else found = (T) LocalStore.GSON.fromJson(row, type);
            } catch (Exception e) {
                error = new BmobException(9015, e.toString());
            }
            final T result = found;
            final BmobException e = error;
            LocalStore.answer(() -> listener.done(result, e));
        });
    }

    /** How many records of the table match the conditions (limit and skip left aside). */
    public void count(final Class<?> type, final CountListener listener) {
        LocalStore.work(() -> {
            Integer count = null;
            BmobException error = null;
            try {
                count = matching(type).size();
            } catch (Exception e) {
                error = new BmobException(9015, e.toString());
            }
            final Integer result = count;
            final BmobException e = error;
            LocalStore.answer(() -> listener.done(result, e));
        });
    }

    private List<JsonElement> matching(Class<?> type) throws java.io.IOException {
        JsonArray rows;
        synchronized (LocalStore.class) {
            rows = LocalStore.read(type.getSimpleName());
        }
        List<JsonElement> result = new ArrayList<>();
        for (JsonElement row : rows) {
            boolean match = true;
            for (int i = 0; i < keys.size() && match; i++) {
                JsonElement field = row.getAsJsonObject().get(keys.get(i));
                Object value = values.get(i);
                JsonElement wanted = value instanceof BmobDate ? new JsonPrimitive(((BmobDate) value).getDate()) : LocalStore.GSON.toJsonTree(value);
                match = greater.get(i) ? field != null && compare(field, wanted) > 0 : wanted.equals(field);
            }
            if (match) result.add(row);
        }
        return result;
    }

    /** Numbers by value, other values (dates as "yyyy-MM-dd HH:mm:ss") as text; missing ones first. */
    private static int compare(JsonElement a, JsonElement b) {
        boolean noA = a == null || a.isJsonNull(), noB = b == null || b.isJsonNull();
        if (noA || noB) return noA == noB ? 0 : noA ? -1 : 1;
        if (a.getAsJsonPrimitive().isNumber() && b.getAsJsonPrimitive().isNumber())
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        return a.getAsString().compareTo(b.getAsString());
    }
}
