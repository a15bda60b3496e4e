package zhs.betalee.ccCallBlocker.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import matcher.wildcard.RuleMatcher;
import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.database.ContactLookup;
import zhs.betalee.ccCallBlocker.liteorm.model.NetRule;
import zhs.betalee.ccCallBlocker.liteorm.model.RuleModel;

/***
 * ==  筛选顺序:
 * 
 * 私密号码
 * 时段规则
 * 白名单规则
 * 自定义黑通配符
 * 归属地筛选
 *
 */

public final class CallFilter {
    /**
     * Static state shared by every check; shouldBlock resets blocked at its start, and lastReason
     * keeps the text of the last rule that blocked.
     */
    private static String lastReason;
	private static boolean blocked = false;

	/**
	 * Compared by exact equality, so a label that only contains one of these words does not count.
	 */
	private static final String[] spamKeywords = {
        "骚扰电话", "疑似欺诈", "广告推销", "房产中介", "保险理财", "招聘猎头", "响一声", "诈骗电话"
    };
	
	/**
	 * Empty rule list or empty location means no block; contacts are exempt unless
	 * "geocoder_blockcontact" is set.
	 */
	private static boolean matchesGeoRule(Context context, SharedPreferences prefs, String number, ArrayList<RuleModel> geoRules) {
		int geoRuleCount = geoRules.size();
		if (geoRuleCount <= 0) return false;
		if (!prefs.getBoolean("geocoder_blockcontact", false) && ContactLookup.isContact(context, number)) return false;
		String location = CCBlockerService.lookupLocation(context, number);
		if (!location.isEmpty()) {
			// A location of exactly "中国" is never blocked, in either mode.
			if (location.equals("中国")) {
				return false;
			} else {
				// True (the default) blocks when the location contains any rule; false lets
				// matching locations through and blocks all others.
				boolean geoBlacklistMode = prefs.getBoolean("geocoder_mode", true);
				if (geoBlacklistMode) {
					for (int i = 0; i < geoRuleCount; i++) {
						String geoRule = geoRules.get(i).getRule();
						if (location.contains(geoRule)) {
							lastReason = "[归属地黑模式]" + geoRule;
							CCBlockerService.setBlockedRule(lastReason);
							blocked = true;
							return true;
						}
					}
				} else {
					for (int i = 0; i < geoRuleCount; i++) {
						String geoRule = geoRules.get(i).getRule();
						if (location.contains(geoRule)) {
							blocked = false;
							return false;
						}
					}
				}
				if (!geoBlacklistMode) {
					lastReason = "[归属地白模式]" + location;
					CCBlockerService.setBlockedRule(lastReason);
					blocked = true;
					return true;
				}
			}
		}
		return false;
	}

	public static boolean shouldBlock(Context context, SharedPreferences prefs, String number, ArrayList<RuleModel> allowRules, ArrayList<RuleModel> blockRules, ArrayList<RuleModel> geoRules) {
		blocked = false;
		if (number != null && !number.isEmpty()) {
			// remove +86 prefix
			String phone = NotificationHelper.stripCountryCode(number);
			boolean shouldReturn = false;
			//时段筛规则 (默认 0:00 ~ 7:00)
			if (prefs.getBoolean("period", false) && !ContactLookup.isContact(context, phone)) {
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(System.currentTimeMillis());
				// Minutes since midnight, e.g. 22:30 gives 1350; the default window is 0..420,
				// with both ends included.
				int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
				int startHour = prefs.getInt("startTimeHour", 0);
				int startMinute = prefs.getInt("startTimeMin", 0);
				int endHour = prefs.getInt("endTimeHour", 7);
				int endMinute = prefs.getInt("endTimeMin", 0);
				int start = startHour * 60 + startMinute;
				int end = endHour * 60 + endMinute;
				boolean inPeriod = false;
				if (end > start) {
					if (now >= start && now <= end) {
						inPeriod = true;
					}
				} else {
					// period spans midnight
					if (now >= start || now <= end) {
						inPeriod = true;
					}
				}
				if (inPeriod) {
					lastReason = "[时段规则]";
					CCBlockerService.setBlockedRule(lastReason);
					blocked = true;
					shouldReturn = true;
				}
			}
			if (shouldReturn) return blocked;
			// 白名单规则
			if (matchesRule(phone, allowRules)) return false;// do not block
			// 自定义黑通配符
			if (matchesCustomBlacklist(phone, blockRules)) return true;
			// check 归属地
			if (matchesGeoRule(context, prefs, phone, geoRules)) return true;
			return blocked;
		} else {
			// private number
			if (prefs.getBoolean("nullphonenum", false)) {
				lastReason = "[私人号码]";
				CCBlockerService.setBlockedRule(lastReason);
				blocked = true;
				return true;
			}
		}
		return false;
	}

	static boolean isSpamKeyword(String label) {
		for (String s : spamKeywords) {
			if (label.equals(s)) return true;
		}
		return false;
	}
	public static boolean isNetRuleBlocked(String phone, LiteOrm liteOrm) {
		// Needs an exact match on the "rule" column. Only the first row's text is shown, and
		// lastReason is left unchanged.
		ArrayList<NetRule> matches = liteOrm.query(new QueryBuilder(NetRule.class).whereEquals("rule", phone));
		if (matches.size() > 0) {
			CCBlockerService.setBlockedRule(matches.get(0).getBlockedrule());
			blocked = true;
			return true;
		}
		return false;
	}
	/**
	 * A null list means no match. The first wildcard match wins and clears blocked.
	 */
	public static boolean matchesRule(String phone, ArrayList<RuleModel> rules) {
		if (rules != null) {
			int count = rules.size();
			for (int i = 0; i < count; i++) {
				boolean matched = RuleMatcher.matches(phone, rules.get(i).getRule());

				if (matched) {
					blocked = false;
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Unlike matchesRule, blockRules must not be null. The first matching rule is recorded as the
	 * reason.
	 */
	private static boolean matchesCustomBlacklist(String phone, ArrayList<RuleModel> blockRules) {
		int blockRuleCount = blockRules.size();
		for (int i = 0; i < blockRuleCount; i++) {
			boolean matched = RuleMatcher.matches(phone, blockRules.get(i).getRule());
			if (matched) {
				lastReason = "[自定黑通配符]" + blockRules.get(i).getRule();
				CCBlockerService.setBlockedRule(lastReason);
				blocked = true;
				return true;
			}
		}
		return false;
	}
}
