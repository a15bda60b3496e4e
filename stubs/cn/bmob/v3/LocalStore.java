// Stand-in for the Bmob server: one JSON array file a table in a local folder, answered on a worker thread.
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The folder is the system property "bmob.store.dir", by default "bmob" in the app's files folder.
 * A table is the file &lt;Class simple name&gt;.json; a BmobFile's bytes are files/&lt;filename&gt;.
 */
public final class LocalStore {
    public static final Gson GSON = new Gson();
    private static volatile Context context;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "bmob-store");
        t.setDaemon(true);
        return t;
    });

    static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context context() {
        if (context == null) throw new IllegalStateException("Bmob.initialize was not called");
        return context;
    }

    public static File dir() {
        String dir = System.getProperty("bmob.store.dir");
        return dir != null ? new File(dir) : new File(context().getFilesDir(), "bmob");
    }

    static JsonArray read(String table) throws IOException {
        File file = new File(dir(), table + ".json");
        if (!file.exists()) return new JsonArray();
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    static void write(String table, JsonArray rows) throws IOException {
        File folder = dir();
        folder.mkdirs();
        Files.write(new File(folder, table + ".json").toPath(), GSON.toJson(rows).getBytes(StandardCharsets.UTF_8));
    }

    /** Server time as Bmob writes createdAt/updatedAt. */
    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /** The table a listener answers for: its generic type argument. */
    static Class<?> typeOf(Object listener) {
        return (Class<?>) ((ParameterizedType) listener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /** Runs the request on the store's worker thread. */
    public static void work(Runnable request) {
        WORKER.execute(request);
    }

    /** Calls a listener on the main looper. */
    public static void answer(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }

    static JsonElement find(JsonArray rows, String objectId) {
        for (JsonElement row : rows) {
            if (row.getAsJsonObject().has("objectId") && objectId.equals(row.getAsJsonObject().get("objectId").getAsString())) return row;
        }
        return null;
    }
}
