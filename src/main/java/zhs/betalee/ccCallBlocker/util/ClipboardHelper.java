package zhs.betalee.ccCallBlocker.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

public final class ClipboardHelper {

	/**
	 * Puts the text onto the clipboard as soon as it is constructed, unless "zhi_make" is "0". A
	 * missing preference counts as "1", so it copies.
	 */
	public ClipboardHelper(Context context) {
		ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clip == null) return;

		SharedPreferences prefs = context.getSharedPreferences("ver",0);
		// read zhifb key
		String key = prefs.getString("zhi_desc", "[CC来电拦截]支付宝领红包。请支持CC数据服务器的支出，打开最新版支付宝就能领取！PLACEHOLDER[吱口令]");
		
		String zhi_make = prefs.getString("zhi_make", "1");
		if (!zhi_make.equals("0"))
            clip.setPrimaryClip(ClipData.newPlainText("CC", key));//zhifb
	}
}
