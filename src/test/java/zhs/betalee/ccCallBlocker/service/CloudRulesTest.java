/*
 * Runs the cloud rule upload and offline download services by calling onHandleIntent directly.
 * They work against a store under files/bmob, where each table is a JSON array file named after
 * the table and uploaded files sit in a files folder. Tests seed or read these JSON files, then
 * poll with await, because the services finish their work on other threads and through main-looper
 * posts. As in the storage tests, setUp drops the cached LiteOrm so net rule counts start at zero
 * for each test.
 */
package zhs.betalee.ccCallBlocker.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.NetRule;

/** Upload and offline download of cloud rules against the local Bmob store (files/bmob). */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {
    private Context app;
    private File store;

    @Before
    public void setUp() throws Exception {
        java.lang.reflect.Field f = LiteOrmProvider.class.getDeclaredField("liteOrm");
        f.setAccessible(true);
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
        store = new File(app.getFilesDir(), "bmob");
        // mkdirs creates both the store and its files folder, where seedPackage writes the zip.
        new File(store, "files").mkdirs();
    }

    @Test
    public void uploadCreatesRecordThenRaisesItsBlockCount() throws Exception {
        Intent intent = new Intent(app, UploadNetRules.class).putExtra("incoming_number", "13800138000").putExtra("blockedrule", "[骚扰]");
        UploadNetRules service = Robolectric.buildService(UploadNetRules.class, intent).create().get();
        // onHandleIntent is called directly on the created service, so each call handles one
        // upload.
        service.onHandleIntent(intent);
        await(() -> table("NetRuleModel").size() == 1);
        service.onHandleIntent(intent);
        // The second upload of the same number does not add a record. It raises that record's
        // blockcount to 2.
        await(() -> table("NetRuleModel").size() == 1 && table("NetRuleModel").get(0).getAsJsonObject().get("blockcount").getAsInt() == 2);
        JsonObject record = table("NetRuleModel").get(0).getAsJsonObject();
        assertEquals(1, table("NetRuleModel").size());
        assertEquals("13800138000", record.get("rule").getAsString());
        assertEquals("[骚扰]", record.get("blockedrule").getAsString());
        // The upload also leaves one local NetRule row.
        assertEquals(1, LiteOrmProvider.getLiteOrm(app).queryCount(NetRule.class));
    }

    @Test
    public void packageWithMatchingMd5GivesItsRules() throws Exception {
        // Passing null writes the zip's real digest into the DbFile record.
        seedPackage(null);
        runDownload();
        // ol.db is unpacked into the cache, read, and removed after the rules are saved.
        await(() -> netRules() == 3 && !new File(app.getCacheDir(), "ol.db").exists());
        // After a successful package download, lastdownnetrules holds the DbFile record's
        // lastupdate value.
        assertEquals(1700000000000L, app.getSharedPreferences("ver", 0).getLong("lastdownnetrules", 0));
    }

    @Test
    public void packageWithWrongMd5GivesNothing() throws Exception {
        // The given hex differs from the zip's digest, so the check fails and no rules or
        // timestamp are stored.
        seedPackage("0123456789abcdef0123456789abcdef");
        runDownload();
        // The wait is on the log line, because nothing else changes when the package is rejected.
        await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("md5 not match")));
        assertEquals(0, netRules());
        assertFalse(app.getSharedPreferences("ver", 0).contains("lastdownnetrules"));
    }

    @Test
    public void updatedRecordsComeInPagesOldestFirst() throws Exception {
        // The DbFile record has count 0 and no package, so rules come from the NetRuleModel table
        // instead.
        write("DbFile", "[{\"objectId\":\"d1\",\"count\":0}]");
        // Rows start one hour back and are one second apart. The last of the 450 rows has
        // lastupdate base + 449 × 1000 = base + 449000.
        long base = System.currentTimeMillis() - 3600000L;
        SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JsonArray rows = new JsonArray();
        for (int i = 0; i < 450; i++) {
            JsonObject row = new JsonObject();
            row.addProperty("objectId", "n" + i);
            row.addProperty("updatedAt", at.format(new Date(base + i * 1000L)));
            row.addProperty("rule", "0755" + (10000 + i));
            row.addProperty("blockedrule", "b");
            row.addProperty("lastupdate", Long.toString(base + i * 1000L));
            row.addProperty("blockcount", 1);
            rows.add(row);
        }
        write("NetRuleModel", rows.toString());
        runDownload();
        // Passes only once all 450 rules are saved and lastdownnetrules equals the newest row's
        // lastupdate.
        await(() -> netRules() == 450 && app.getSharedPreferences("ver", 0).getLong("lastdownnetrules", 0) == base + 449000L);
    }

    private void seedPackage(String md5) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("ol.db"));
            // A header line plus three rules, so a successful download gives 3 net rules.
            out.write("rule,blockedrule\n10086,a\n10010,b\n95555,c\n".getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(store, "files/v8.zip").toPath(), zip.toByteArray());
        StringBuilder hex = new StringBuilder();
        // Uppercase hex, two digits per byte, of the MD5 of the whole zip.
        for (byte b : MessageDigest.getInstance("MD5").digest(zip.toByteArray())) hex.append(String.format("%02X", b));
        // The record names the zip under v8.filename and carries count, lastupdate and md5 for the
        // download to check.
        write("DbFile", "[{\"objectId\":\"d1\",\"count\":20000,\"lastupdate\":\"1700000000000\",\"md5\":\""
                + (md5 != null ? md5 : hex) + "\",\"v8\":{\"filename\":\"v8.zip\"}}]");
    }

    private void runDownload() {
        Intent intent = new Intent(app, DownOfflineRules.class).putExtra("manual", true);
        // The manual extra is set on the intent, and the intent is handled once on the calling
        // thread.
        Robolectric.buildService(DownOfflineRules.class, intent).create().get().onHandleIntent(intent);
    }

    private long netRules() {
        return LiteOrmProvider.getLiteOrm(app).queryCount(NetRule.class);
    }

    private void write(String table, String json) throws Exception {
        Files.write(new File(store, table + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private JsonArray table(String table) {
        try {
            File file = new File(store, table + ".json");
            // A missing or unreadable file gives an empty array, so polling in await keeps going
            // instead of throwing.
            return file.exists() ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonArray() : new JsonArray();
        } catch (Exception e) {
            return new JsonArray();
        }
    }

    /** Lets the worker threads run and the main looper (with its delayed posts) catch up until cond holds. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // Up to 500 rounds. Each round advances the main looper by 100 ms of fake time and sleeps
        // 20 ms of real time, about 10 s of real time in all.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Checked once more after the loop, so the test fails if cond never held.
        assertTrue(cond.getAsBoolean());
    }
}
