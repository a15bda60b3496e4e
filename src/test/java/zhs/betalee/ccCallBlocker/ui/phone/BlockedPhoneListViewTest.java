package zhs.betalee.ccCallBlocker.ui.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zhs.betalee.ccCallBlocker.R;
import zhs.betalee.ccCallBlocker.database.CCCallProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.BlockedPhoneModel;
import zhs.betalee.ccCallBlocker.ui.AddressFormInbox;
import zhs.betalee.ccCallBlocker.ui.Screens;
import zhs.betalee.ccCallBlocker.ui.setting.Settings;
import zhs.betalee.ccCallBlocker.util.NotificationHelper;

@RunWith(RobolectricTestRunner.class)
public class BlockedPhoneListViewTest extends Screens {

    @Test
    public void launcherListsCallsMarksReadAndRunsSheetsMenuAndStar() {
        BlockedPhoneModel read = new BlockedPhoneModel("13800138000", "黑名单 138*", 1000L);
        read.setStatus(1);
        orm().save(read);
        BlockedPhoneModel unread = new BlockedPhoneModel("02012345678", "归属地 广东", 2000L);
        orm().save(unread);
        NotificationHelper.setUnreadCount(app(), 3);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);

        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(LauncherBlockedPhoneListView.class.getName(), launch.getComponent().getClassName());
        BlockedPhoneListView a = Robolectric.buildActivity(LauncherBlockedPhoneListView.class, launch).setup().get();
        idle();
        while (started() != null) ;
        assertEquals(0, NotificationHelper.getUnreadCount(app()));

        ListView list = a.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("02012345678", cell(list, 0, R.id.ai));
        assertEquals("归属地 广东", cell(list, 0, R.id.aj));
        assertEquals("13800138000", cell(list, 1, R.id.ai));
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.ai);
        TextView second = list.getAdapter().getView(1, null, list).findViewById(R.id.ai);
        assertNotEquals(first.getCurrentTextColor(), second.getCurrentTextColor());

        // A tap marks the row read, then the sheet calls back or deletes it.
        list.performItemClick(null, 0, 0);
        try (Cursor c = app().getContentResolver().query(CCCallProvider.CONTENT_URI, null,
                "_id = ?", new String[]{String.valueOf(unread.getId())}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndex("status")));
        }
        assertEquals(second.getCurrentTextColor(), ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.ai)).getCurrentTextColor());
        assertTrue(shadowOf(dialog()).getTitle().toString().startsWith("02012345678"));
        tap("回拨");
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:02012345678", call.getDataString());
        list.performItemClick(null, 0, 0);
        tap("删除记录");
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(a).clickMenuItem(R.id.c);
        tap("手动添加");
        Intent add = started();
        assertEquals(PhoneEditRules.class.getName(), add.getComponent().getClassName());
        assertEquals(0, add.getIntExtra("Mode", -1));
        shadowOf(a).clickMenuItem(R.id.c);
        tap("从通话记录添加");
        assertEquals(AddressFormInbox.class.getName(), started().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.e);
        assertEquals(Settings.class.getName(), started().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.d);
        tap("确定清空");
        assertEquals(0, list.getAdapter().getCount());

        a.findViewById(R.id.i).performClick();
        ClipboardManager clip = app().getSystemService(ClipboardManager.class);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("支付宝"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://ds.alipay.com/"));
    }
}
