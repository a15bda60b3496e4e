// Stand-in for Bmob Pay (billing, not served): answers every payment and query as unpaid; only a test's own markPaid call makes an order paid.
package c.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class BP {

    /** Answers to a payment (PayCallback). */
    public interface PayListener {
        void orderId(String orderId);

        void succeed();

        void fail(int code, String reason);
    }

    /** Answers to a status query (QueryCallback). */
    public interface QueryListener {
        void succeed(String status);

        void fail(int code, String reason);
    }

    public static final String PAID = "SUCCESS";
    public static final String UNPAID = "NOTPAY";
    public static final int UNPAID_CODE = -1;

    private static final Set<String> paidOrders = Collections.synchronizedSet(new HashSet<String>());

    private BP() {
    }

    /** Keeps nothing: the stand-in has no account to sign in to. */
    public static void init(Context context, String appKey) {
    }

    /** The stand-in needs no separate plugin, so it reports the version the screen asks for. */
    public static int getPluginVersion() {
        return 7;
    }

    /** The stand-in needs no separate plugin, so there is nothing to install. */
    public static void installPlugin(Context context) {
    }

    /** Gives the order a new id, then answers unpaid on the main looper. */
    public static void pay(String title, String description, double price, boolean alipay, final PayListener listener) {
        final String orderId = UUID.randomUUID().toString().replace("-", "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.orderId(orderId);
                listener.fail(UNPAID_CODE, UNPAID);
            }
        });
    }

    /** Answers on the main looper: PAID only for ids a test marked paid, else UNPAID. */
    public static void query(final String orderId, final QueryListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.succeed(paidOrders.contains(orderId) ? PAID : UNPAID);
            }
        });
    }

    /** Nothing runs in the background, so there is nothing to stop. */
    public static void ForceExit() {
    }

    /** For tests only: no code of the app calls it. */
    public static void markPaid(String orderId) {
        paidOrders.add(orderId);
    }
}
