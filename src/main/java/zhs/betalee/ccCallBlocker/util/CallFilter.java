/*
 * Decides whether an incoming call should be blocked by running checks in a fixed order: a missing
 * number, a configurable time window, whitelist wildcard rules, custom blacklist wildcard rules,
 * then location rules. Each check that blocks stores a tagged reason in lastReason, passes it to
 * CCBlockerService.setBlockedRule and sets the static blocked flag. shouldBlock clears blocked
 * first and is the entry point; the helper methods share that static state with it.
 * isNetRuleBlocked and isSpamKeyword are separate checks that shouldBlock does not call.
 */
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
     * Reason tag from the most recent block, for example "[自定黑通配符]" plus the rule that matched;
     * blocked holds the latest decision.
     */
    private static String lastReason;
	private static boolean blocked = false;

	/**
	 * isSpamKeyword matches these labels only by exact equality, so a longer label that contains
	 * one of them does not count.
	 */
	private static final String[] spamKeywords = {
        "骚扰电话", "疑似欺诈", "广告推销", "房产中介", "保险理财", "招聘猎头", "响一声", "诈骗电话"
    };
	
	/**
	 * Returns false when there are no location rules or no location is found, and also when the
	 * number is a contact unless geocoder_blockcontact is on. With a location such as "广东深圳" and a
	 * rule "深圳", black mode blocks with reason "[归属地黑模式]深圳", while white mode lets the call
	 * through.
	 */
	private static boolean matchesGeoRule(Context context, SharedPreferences sp, String num, ArrayList<RuleModel> georulecache) {
		int georulecount = georulecache.size();
		if (georulecount <= 0) return false;
		if (!sp.getBoolean("geocoder_blockcontact", false) && ContactLookup.isContact(context, num)) return false;
		// The result is used without a null check, so lookupLocation must return a string,
		// possibly empty.
		String loc = CCBlockerService.lookupLocation(context, num);
		if (!loc.isEmpty()) {
			// A location that is exactly "中国" is never blocked, in either mode.
			if (loc.equals("中国")) {
				return false;
			} else {
				// true (the default) is black mode, where any listed location blocks; false is
				// white mode, where only listed locations pass.
				boolean geomode = sp.getBoolean("geocoder_mode", true);
				if (geomode) {
					for (int i = 0; i < georulecount; i++) {
						String localrule = georulecache.get(i).getRule();
						if (loc.contains(localrule)) {
							lastReason = "[归属地黑模式]" + localrule;
							CCBlockerService.setBlockedRule(lastReason);
							blocked = true;
							return true;
						}
					}
				} else {
					for (int i = 0; i < georulecount; i++) {
						String localrule = georulecache.get(i).getRule();
						if (loc.contains(localrule)) {
							blocked = false;
							return false;
						}
					}
				}
				// Only reached in white mode when no rule is a substring of the location, so the
				// location itself becomes the reason.
				if (!geomode) {
					lastReason = "[归属地白模式]" + loc;
					CCBlockerService.setBlockedRule(lastReason);
					blocked = true;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true to block. Rule lists come in as cached lists; blackcache and georulecache are
	 * read without null checks, while a null whitecache is allowed.
	 */
	public static boolean shouldBlock(Context context, SharedPreferences sp, String num, ArrayList<RuleModel> whitecache, ArrayList<RuleModel> blackcache, ArrayList<RuleModel> georulecache) {
		blocked = false;
		if (num != null && !num.isEmpty()) {
			// remove +86 prefix
			String phone = NotificationHelper.stripCountryCode(num);
			// Only the time-window rule sets this, so a match there ends the method before the
			// whitelist is consulted.
			boolean shouldReturn = false;
			//时段筛规则 (默认 0:00 ~ 7:00)
			if (sp.getBoolean("period", false) && !ContactLookup.isContact(context, phone)) {
				GregorianCalendar g = new GregorianCalendar();
				g.setTimeInMillis(System.currentTimeMillis());
				// Times are compared as minutes since midnight. With the defaults 0:00 to 7:00,
				// start is 0 and end is 420, so 6:59 (419) is inside; both ends are inclusive.
				int now = g.get(Calendar.HOUR_OF_DAY) * 60 + g.get(Calendar.MINUTE);
				int sh = sp.getInt("startTimeHour", 0);
				int sm = sp.getInt("startTimeMin", 0);
				int eh = sp.getInt("endTimeHour", 7);
				int em = sp.getInt("endTimeMin", 0);
				int start = sh * 60 + sm;
				int end = eh * 60 + em;
				boolean inPeriod = false;
				if (end > start) {
					if (now >= start && now <= end) {
						inPeriod = true;
					}
				} else {
					// period spans midnight
					if (now >= start || now <= end) {
						// For 23:00 to 7:00, start is 1380 and end is 420, so 1:00 (60) matches.
						// When start equals end this branch is taken and every minute matches, so
						// the whole day is blocked.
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
			if (matchesRule(phone, whitecache)) return false;// do not block
			// 自定义黑通配符
			if (matchesCustomBlacklist(phone, blackcache)) return true;
			// check 归属地
			if (matchesGeoRule(context, sp, phone, georulecache)) return true;
			// No check above leaves blocked set without returning, so this is false here.
			return blocked;
		} else {
			// private number
			if (sp.getBoolean("nullphonenum", false)) {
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
	/**
	 * Looks for a NetRule whose rule column equals the number exactly. The first match's stored
	 * reason goes to the service, and lastReason is left unchanged.
	 */
	public static boolean isNetRuleBlocked(String phone, LiteOrm liteOrm) {
		ArrayList<NetRule> matches = liteOrm.query(new QueryBuilder(NetRule.class).whereEquals("rule", phone));
		if (matches.size() > 0) {
			CCBlockerService.setBlockedRule(matches.get(0).getBlockedrule());
			blocked = true;
			return true;
		}
		return false;
	}
	/**
	 * Returns true on the first rule that RuleMatcher matches, and clears blocked; a null list
	 * matches nothing.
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
	 * The first matching rule wins, and its pattern becomes part of the reason tag.
	 */
	private static boolean matchesCustomBlacklist(String newPhone, ArrayList<RuleModel> blackcache) {
		int blackrulecount = blackcache.size();
		for (int i = 0; i < blackrulecount; i++) {
			boolean matched = RuleMatcher.matches(newPhone, blackcache.get(i).getRule());
			if (matched) {
				lastReason = "[自定黑通配符]" + blackcache.get(i).getRule();
				CCBlockerService.setBlockedRule(lastReason);
				blocked = true;
				return true;
			}
		}
		return false;
	}
}
