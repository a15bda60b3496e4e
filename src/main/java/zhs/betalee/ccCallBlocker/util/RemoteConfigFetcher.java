/*
 * Looks up a phone number on a remote page and expires old paid orders. fetchRemoteConfig reads
 * lookup settings from the "ver" preferences, whose keys match those AppVersionQuery writes. It
 * decrypts the page address with decryptRsa, fetches and parses the page with jsoup on the
 * CCBlockerService executor, and reports through CheckCallback. getUserAgent, getPrice and
 * syncOrders each work on their own.
 */
package zhs.betalee.ccCallBlocker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jsoup.Connection;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import zhs.betalee.ccCallBlocker.CCBlockerService;
import zhs.betalee.ccCallBlocker.liteorm.LiteOrmProvider;
import zhs.betalee.ccCallBlocker.liteorm.model.OrderModel;

public final class RemoteConfigFetcher {

    /**
     * Receives one result per check; PortalProbe and AppVersionQuery pass null for label, and
     * fetchRemoteConfig passes the matched text and a location string.
     */
    public interface CheckCallback {
        void onResult(boolean success, String label, String detail);
    }

    public static String getUserAgent(Context context) {
        try {
            // Any exception while creating the WebView yields the fixed string, the same one
            // fetchRemoteConfig uses when no "useragent" is stored.
            return new WebView(context).getSettings().getUserAgentString();
        } catch (Exception e) {
            e.printStackTrace();
            return "Mozilla/5.0 (Linux; U; Android 7.1.1; he-il; SM-G Build/JZO54K) AppleWebKit/534.30 (KHTML, like Gecko) Version/7.0 Mobile Safari/534.30";
        }
    }

    /**
     * Returns null when the cipher, key or ciphertext is rejected.
     * Bytes become text with the platform default charset.
     */
    public static String decryptRsa(Context context, String encoded) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyProvider.getKey(context));
            return new String(cipher.doFinal(StringDecoder.decode(encoded)));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            return null;
        }
    }

    public final void fetchRemoteConfig(final Context context, final String number, final CheckCallback checkCallback) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("ver", Context.MODE_PRIVATE);
        // Each value falls back to a built-in default until a newer urlver stores one; parse goes
        // through decryptRsa, and make, desc, bei, wei and js go through StringDecoder before use.
        final String encryptedUrl = sharedPreferences.getString("parse", "P2xV14QDuGR8GKQh0U/xqN60khgRItwjLVTVmOngTHK5c4DFzOhcLUP4l7icbKSba2AO+cJMMvzFbx0sxZHI5BpBtOJ7sFHUzM8C5B1J+W4JCSlM2AVLQsKlNMUGuVcOfv3uDNqQr/HdSJS4F698I3gsbtcsO2KEGACHIvh6Tyo=");
        final String markQuery = sharedPreferences.getString("make", "bWgtdGVsLW1hcms=");
        final String descQuery = sharedPreferences.getString("desc", "cmVk");
        final String startMarker = sharedPreferences.getString("bei", "6KKr");
        final String endMarker = sharedPreferences.getString("wei", "5L2N");
        final String urlSuffix = sharedPreferences.getString("js", "Jm1vZGU9amlzdQ==");
        final String userAgent = sharedPreferences.getString("useragent", "Mozilla/5.0 (Linux; U; Android 7.1.1; he-il; SM-G Build/JZO54K) AppleWebKit/534.30 (KHTML, like Gecko) Version/7.0 Mobile Safari/534.30");
        final String numberSuffix = new String(StringDecoder.decode("K+eUteivneWPt+eggQ=="));
        final String locationSuffix = new String(StringDecoder.decode("MA=="));
        // One-element arrays let the Runnable, which can only capture effectively final locals,
        // write results that its finally block then reads.
        final boolean[] success = new boolean[1];
        String[] info = new String[1];
        String[] province = new String[1];
        CCBlockerService.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    // The address is the decrypted prefix, the number, a fixed suffix and the
                    // stored js suffix; a null from decryptRsa is joined as the text "null".
                    String url = decryptRsa(context, encryptedUrl) + number + numberSuffix + new String(StringDecoder.decode(urlSuffix));
                    Connection connection = new org.jsoup.helper.HttpConnection();
                    connection.url(url);
                    Document document = connection.userAgent(userAgent).execute().parse();
                    Elements elements = document.select(new String(StringDecoder.decode(markQuery)));
                    // No matching element means no verdict; the return still runs the finally
                    // block, so the callback gets false.
                    if (elements.isEmpty()) {
                        success[0] = false;
                        return;
                    }
                    info[0] = elements.get(0).text();
                    // Text that CallFilter.isSpamKeyword does not accept still reaches the
                    // callback in info, but with success false.
                    if (!CallFilter.isSpamKeyword(info[0])) {
                        success[0] = false;
                        return;
                    }
                    // 关键词已命中，之后的解析出错也算成功
                    success[0] = true;
                    elements = document.select(new String(StringDecoder.decode(descQuery)));
                    if (!elements.isEmpty()) {
                        province[0] = elements.get(0).text();
                        // Keeps the text from one character past the start marker's index to one
                        // before the end marker's; start at 2 and end at 8 give substring(3, 7). A
                        // missing end marker makes the end -2, which throws, so province keeps the
                        // full element text.
                        province[0] = province[0].substring(province[0].indexOf(new String(StringDecoder.decode(startMarker))) + 1, province[0].indexOf(new String(StringDecoder.decode(endMarker))) - 1);
                        if (province[0].isEmpty()) {
                            // An empty slice becomes "1", so a found desc element never yields the
                            // suffix alone.
                            province[0] = "1";
                        }
                    }
                } catch (Exception e) {
                    // 结果保持出错前的状态
                } finally {
                    // Runs on every path. With no desc element, province is null and the third
                    // argument is the suffix alone.
                    checkCallback.onResult(success[0], info[0], (province[0] == null ? "" : province[0]) + locationSuffix);
                    com.b.a.f.a("%s - %s - %s0", success[0], info[0], province[0]);
                }
            }
        });
    }

    /**
     * The price of the purchase named by key, as a number in text, from prefs "ver" ("1" until one is stored).
     */
    public static String getPrice(Context context, String key) {
        return context.getSharedPreferences("ver", 0).getString("price" + key, "1");
    }

    /**
     * Paid orders (type 1) older than a year (31536000000 ms, as PurchaseActivity counts) become
     * expired (type 2) in the database.
     */
    public final void syncOrders(Context context, ArrayList<OrderModel> paidOrders) {
        long now = System.currentTimeMillis();
        for (OrderModel order : paidOrders) {
            // Long.parseLong throws on a non-numeric timestamp and stops the loop, leaving earlier
            // orders updated; 31536000000 ms is 365 × 86,400,000.
            if (order.getType() == 1 && now - Long.parseLong(order.getTimestamp()) > 31536000000L) {
                order.setType(2);
                LiteOrmProvider.getLiteOrm(context).update(order);
            }
        }
    }
}
