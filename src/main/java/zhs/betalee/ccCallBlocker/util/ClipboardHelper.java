/*
 * Creating an instance copies a share text to the system clipboard with the label "CC". The text
 * comes from the "ver" preferences, or a built-in default if none is stored, and nothing happens
 * when no clipboard service is available.
 */
package zhs.betalee.ccCallBlocker.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

public final class ClipboardHelper {

	public ClipboardHelper(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard == null) return;

		SharedPreferences prefs = context.getSharedPreferences("ver", Context.MODE_PRIVATE);
		// read the zhifb share text to copy
		String shareText = prefs.getString("zhi_desc", "[CC来电拦截]支付宝领红包。请支持CC数据服务器的支出，打开最新版支付宝就能领取！PLACEHOLDER[吱口令]");
		
		// Any value except "0", including the default "1", causes the copy.
		String copyFlag = prefs.getString("zhi_make", "1");
		if (!copyFlag.equals("0"))
            clipboard.setPrimaryClip(ClipData.newPlainText("CC", shareText));//zhifb
	}
}
