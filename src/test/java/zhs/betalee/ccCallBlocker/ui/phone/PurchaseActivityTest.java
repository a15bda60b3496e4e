/*
 * Tests the purchase screen as reached from Settings, with the phone-state permission granted and
 * a fixed device id that orders are expected to carry in order_descri. openFromSettings builds
 * Settings, clicks iapp_purchase, tears Settings down, and starts PurchaseActivity from the
 * captured intent. The long test walks through paying, querying, deleting, restoring from
 * order.json and a forged order. The short one checks that opening Settings moves paid orders
 * older than a year to type 2. The assertions read type 0 as unpaid, 1 as paid and 2 as expired.
 */
package zhs.betalee.ccCallBlocker.ui.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import c.b.BP;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.liteorm.model.OrderModel;
import zhs.betalee.ccCallBlocker.service.DelCallLogNumber;
import zhs.betalee.ccCallBlocker.ui.Screens;
import zhs.betalee.ccCallBlocker.ui.setting.Settings;
import zhs.betalee.ccCallBlocker.util.filesutils.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest extends Screens {
    /**
     * Milliseconds in a day. Order times are stored as strings of epoch milliseconds, for example
     * now - 400 * DAY.
     */
    private static final long DAY = 86400000L;
    private static final String ME = "860000000000001";

    @Before
    public void setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId(ME);
    }

    /** Opens Settings (it expires old paid orders), taps iapp_purchase and opens the screen it asks for. */
    private ActivityController<PurchaseActivity> openFromSettings() {
        ActivityController<Settings> s = Robolectric.buildActivity(Settings.class).setup();
        click(s.get(), "iapp_purchase");
        Intent i = started();
        // Settings is destroyed before the purchase screen is built, so only one of the two is
        // live.
        s.pause().stop().destroy();
        ActivityController<PurchaseActivity> c = Robolectric.buildActivity(PurchaseActivity.class, i).setup();
        idle();
        return c;
    }

    private static ArrayList<OrderModel> orders() {
        return orm().query(OrderModel.class);
    }

    private static String paidText(PurchaseActivity a) {
        return ((TextView) a.findViewById(R.id.ag)).getText().toString();
    }

    @Test
    public void paysUnpaidQueriesDeletesExpiredRestoresAndShowsOnlyTestPaidOrders() throws Exception {
        ActivityController<PurchaseActivity> c = openFromSettings();
        PurchaseActivity a = c.get();
        // R.id.aj enabled and the paid text absent mean no paid order is stored yet.
        assertTrue(a.findViewById(R.id.aj).isEnabled());
        assertNotEquals(a.getString(R.string.b5), paidText(a));

        // Pay: progress, the stand-in's unpaid answer, progress hidden, the order kept unpaid for this device.
        a.findViewById(R.id.aj).performClick();
        // The latest dialog right after the click is the progress dialog. idle() runs the reply,
        // which must hide it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idle();
        assertFalse(progress.isShowing());
        assertEquals(1, orders().size());
        OrderModel mine = orders().get(0);
        assertEquals(0, mine.getType());
        assertEquals(ME, mine.getOrder_descri());
        c.pause().stop().destroy();

        // Only the test's own call pays; an expired order waits too. Both are queried on open,
        // with the blocker's DelCallLogNumber also taking orders.
        BP.markPaid(mine.getOrderid());
        // The service is created before the reopen and destroyed only after the checks, so it is
        // alive while orders are queried.
        ServiceController<DelCallLogNumber> blocker = Robolectric.buildService(DelCallLogNumber.class).create();
        // 400 days back, past the one-year limit the other test checks.
        orm().save(new OrderModel("old", 2, ME, String.valueOf(System.currentTimeMillis() - 400 * DAY)));
        c = openFromSettings();
        a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ai).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.aj).getVisibility());
        a.findViewById(R.id.ai).performClick();
        // After confirming, only the paid order remains with type 1, so the 400-day-old order has
        // been removed.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, orders().size());
        assertEquals(mine.getOrderid(), orders().get(0).getOrderid());
        assertEquals(1, orders().get(0).getType());
        blocker.destroy();

        // "Load" brings back this device's orders from order.json (written when the order got paid).
        orm().deleteAll(OrderModel.class);
        // init is called before getStoragePath builds the folder holding order.json.
        StorageUtils.init(app());
        File file = new File(StorageUtils.getStoragePath(1024L), "order.json");
        ArrayList<OrderModel> saved = new ArrayList<>(Arrays.asList(new Gson().fromJson(
                new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"), OrderModel[].class)));
        assertEquals(mine.getOrderid(), saved.get(0).getOrderid());
        // An order for another device id is appended; loading is expected to bring back only this
        // device's order.
        saved.add(new OrderModel("theirs", 1, "860000000000002", String.valueOf(System.currentTimeMillis())));
        try (FileWriter w = new FileWriter(file)) {
            w.write(new Gson().toJson(saved));
        }
        a.findViewById(R.id.ak).performClick();
        progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idle();
        assertFalse(progress.isShowing());
        assertEquals(1, orders().size());
        assertEquals(mine.getOrderid(), orders().get(0).getOrderid());
        c.pause().stop().destroy();

        a = openFromSettings().get();
        // After a reopen, the paid text shows and R.id.aj is disabled.
        assertEquals(a.getString(R.string.b5), paidText(a));
        assertFalse(a.findViewById(R.id.aj).isEnabled());

        // A hand-written paid order that billing answers unpaid is stored unpaid and shows no paid text.
        orm().deleteAll(OrderModel.class);
        try (FileWriter w = new FileWriter(file)) {
            w.write(new Gson().toJson(Arrays.asList(new OrderModel("forged", 1, ME, String.valueOf(System.currentTimeMillis())))));
        }
        a.findViewById(R.id.ak).performClick();
        idle();
        // The order is stored as type 0 even though the file says type 1.
        assertEquals(0, orders().get(0).getType());
        a = openFromSettings().get();
        assertNotEquals(a.getString(R.string.b5), paidText(a));
        assertTrue(a.findViewById(R.id.aj).isEnabled());
    }

    @Test
    public void settingsExpiresPaidOrdersOlderThanAYear() {
        long now = System.currentTimeMillis();
        // 366 days is past the year limit and 300 days is inside it. Only "new" is marked below.
        orm().save(new OrderModel("old", 1, ME, String.valueOf(now - 366 * DAY)));
        orm().save(new OrderModel("new", 1, ME, String.valueOf(now - 300 * DAY)));
        BP.markPaid("new");
        PurchaseActivity a = openFromSettings().get();
        // The index follows insertion order: "old" was saved first and is now type 2, while "new"
        // stays type 1.
        assertEquals(2, orders().get(0).getType());
        assertEquals(1, orders().get(1).getType());
        assertEquals(a.getString(R.string.b5), paidText(a));
    }
}
