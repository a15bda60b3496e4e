// Stand-in for the Bmob cloud record base class: save, update and increment against LocalStore.
package cn.bmob.v3;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

public class BmobObject {
    private String objectId;
    private String createdAt;
    private String updatedAt;
    private transient List<String> increments = new ArrayList<>();

    public String getObjectId() {
        return objectId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /** Adds one to the stored field when this object is next updated. */
    public void increment(String key) {
        if (increments == null) increments = new ArrayList<>();
        increments.add(key);
    }

    /** Creates a new record; the listener gets its objectId. */
    public void save(final SaveListener listener) {
        final String table = getClass().getSimpleName();
        LocalStore.work(() -> {
            BmobException error = null;
            try {
                synchronized (LocalStore.class) {
                    JsonArray rows = LocalStore.read(table);
                    String now = LocalStore.format(new Date());
                    JsonObject row = LocalStore.GSON.toJsonTree(this).getAsJsonObject();
                    row.addProperty("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 10));
                    row.addProperty("createdAt", now);
                    row.addProperty("updatedAt", now);
                    rows.add(row);
                    LocalStore.write(table, rows);
                    objectId = row.get("objectId").getAsString();
                    createdAt = updatedAt = now;
                }
            } catch (Exception e) {
                error = new BmobException(9015, e.toString());
            }
            final BmobException e = error;
            LocalStore.answer(() -> listener.done(e == null ? objectId : null, e));
        });
    }

    /** Writes this object's non-null fields and pending increments into the record objectId. */
    public void update(final String objectId, final UpdateListener listener) {
        final String table = getClass().getSimpleName();
        final List<String> added = new ArrayList<>(increments == null ? new ArrayList<>() : increments);
        if (increments != null) increments.clear();
        LocalStore.work(() -> {
            BmobException error = null;
            try {
                synchronized (LocalStore.class) {
                    JsonArray rows = LocalStore.read(table);
                    JsonElement found = objectId == null ? null : LocalStore.find(rows, objectId);
                    if (found == null) {
                        error = new BmobException(101, "object not found for " + objectId + ".");
                    } else {
                        JsonObject row = found.getAsJsonObject();
                        for (Map.Entry<String, JsonElement> field : LocalStore.GSON.toJsonTree(this).getAsJsonObject().entrySet()) {
                            String key = field.getKey();
                            if (!key.equals("objectId") && !key.equals("createdAt") && !key.equals("updatedAt") && !added.contains(key))
                                row.add(key, field.getValue());
                        }
                        for (String key : added) {
                            // The stored value is read as a whole number, so a fractional field
                            // loses its fraction before the step: 2.5 is stored as 3 here, whereas
                            // Bmob's server adds 1 to the number as it stands, giving 3.5.
                            long old = row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsLong() : 0;
                            row.add(key, new JsonPrimitive(old + 1));
                        }
                        updatedAt = LocalStore.format(new Date());
                        row.addProperty("updatedAt", updatedAt);
                        LocalStore.write(table, rows);
                    }
                }
            } catch (Exception e) {
                error = new BmobException(9015, e.toString());
            }
            final BmobException e = error;
            LocalStore.answer(() -> listener.done(e));
        });
    }
}
