/*
 * Each check runs CallFilter.shouldBlock with the allow, block and location rule lists held in
 * fields, then reads the block reason back from CCBlockerService. The reason is cleared before
 * every call, so an assertion can only pass on a reason set by that call. Settings are written to
 * the application's default shared preferences. The time-window test fakes the local clock by
 * replacing the default time zone, and tearDown puts the original zone back.
 */
package zhs.betalee.ccCallBlocker;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;
import zhs.betalee.ccCallBlocker.util.CallFilter;
import zhs.betalee.ccCallBlocker.util.region.RegionLookup;

/** CallFilter's order and branches: private number, time window, allow before block, location rules. */
@RunWith(RobolectricTestRunner.class)
public class CallFilterTest {
    /**
     * Captured when the test object is built, before any call to localTime replaces the default,
     * so tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private SharedPreferences sp;
    /**
     * Passed to shouldBlock in this order: allow, block, location. Tests replace these lists as
     * they go.
     */
    private ArrayList<RuleModel> allow = new ArrayList<>(), block = new ArrayList<>(), geo = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Every rule in the list gets the same type. The tests use 10 for the block list, 12 for the
     * allow list and 14 for the location list.
     */
    private static ArrayList<RuleModel> rules(int type, String... texts) {
        ArrayList<RuleModel> list = new ArrayList<>();
        for (String t : texts) list.add(new RuleModel(t, type));
        return list;
    }

    private boolean blocks(String number) {
        // Without this reset, a reason left over from an earlier call could satisfy assertBlocked
        // even if this call set none.
        CCBlockerService.setBlockedRule(null);
        return CallFilter.shouldBlock(app, sp, number, allow, block, geo);
    }

    private void assertBlocked(String number, String reason) {
        // The number is the failure message. The test fails if the call is not blocked or if the
        // reason differs.
        assertTrue(number, blocks(number) && reason.equals(CCBlockerService.getBlockedRule()));
    }

    /** Local time becomes h:m through the default time zone. */
    private static void localTime(int h, int m) {
        // Gives the minute of the current UTC day, from 0 to 1439. Example: at 15:00 UTC this is
        // 900. For h=23, m=30 the offset is 1410-900 = 510 minutes, so local time reads 23:30. For
        // h=3 it is 180-900 = -720 minutes, so local time reads 03:00.
        long utc = System.currentTimeMillis() / 60000 % 1440;
        TimeZone.setDefault(new SimpleTimeZone((int) (h * 60 + m - utc) * 60000, "test"));
    }

    @Test
    public void windowAcrossMidnightComesBeforeAllowRules() {
        // A window from 22:00 to 07:00 wraps past midnight. 23:30 and 03:00 fall inside it, and
        // 12:00 falls outside.
        sp.edit().putBoolean("period", true).putInt("startTimeHour", 22).putInt("startTimeMin", 0)
                .putInt("endTimeHour", 7).putInt("endTimeMin", 0).commit();
        // The number is on the allow list, yet it is still blocked inside the window. This shows
        // the time window is checked before allow rules.
        allow = rules(12, "13800138000");
        localTime(23, 30);
        assertBlocked("13800138000", "[时段规则]");
        localTime(3, 0);
        assertBlocked("13800138000", "[时段规则]");
        localTime(12, 0);
        assertFalse(blocks("13800138000"));
    }

    @Test
    public void privateNumberThenAllowBeforeBlockWithWholeNumberWildcards() {
        // A null number is not blocked while nullphonenum is off.
        assertFalse(blocks(null));
        sp.edit().putBoolean("nullphonenum", true).commit();
        // With nullphonenum on, an empty number is blocked as private.
        assertBlocked("", "[私人号码]");
        block = rules(10, "138*", "1?9", "400");
        allow = rules(12, "1380013800?");
        // The +86 number matches both 138* and the allow pattern. It passes, so allow rules win
        // over block rules.
        assertFalse(blocks("+8613800138000"));
        assertBlocked("+8613800138111", "[自定黑通配符]138*");
        // 1?9 matches 189 but not 1899, and 400 does not block 4001234567. So a pattern must match
        // the whole number, not just a prefix.
        assertBlocked("189", "[自定黑通配符]1?9");
        assertFalse(blocks("1899"));
        assertFalse(blocks("4001234567"));
    }

    @Test
    public void locationRulesInBlackAndWhiteModeNeverBlockChina() {
        assertTrue(RegionLookup.isKnownRegion("广东") && RegionLookup.isKnownRegion("广东深圳"));
        assertFalse(RegionLookup.isKnownRegion("火星"));
        // In the default black mode, only numbers in the listed region are blocked. 0755 is
        // blocked, while 010 and the 400 number pass.
        geo = rules(14, "广东");
        assertBlocked("075512345678", "[归属地黑模式]广东");
        assertFalse(blocks("01012345678"));
        assertFalse(blocks("4001234567"));
        // With geocoder_mode off, the list acts as a white mode. 020 passes, 010 is blocked with
        // its region as the reason, and the 400 and 99999 numbers still pass.
        sp.edit().putBoolean("geocoder_mode", false).commit();
        assertFalse(blocks("02012345678"));
        assertBlocked("01012345678", "[归属地白模式]北京");
        assertFalse(blocks("4001234567"));
        assertFalse(blocks("99999"));
    }
}
