/*
 * Both tests count unsubscribe calls through AtomicIntegers, one per subscription built by
 * counting, and expect each subscription to be unsubscribed exactly once, including one added
 * after its container was already unsubscribed.
 */
package rx.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import rx.Subscription;

public class SubscriptionsTest {

    private static Subscription counting(final AtomicInteger count) {
        return d.a(count::incrementAndGet);
    }

    @Test
    public void compositeUnsubscribesEveryMemberOnce() {
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        AtomicInteger late = new AtomicInteger();
        b composite = new b();
        Subscription one = counting(first);
        // The same subscription is added twice, yet first must still end at 1.
        composite.a(one);
        composite.a(one);
        composite.a(counting(second));

        // The second unsubscribe must not count anything again.
        composite.unsubscribe();
        composite.unsubscribe();
        composite.a(counting(late));

        assertTrue(composite.isUnsubscribed());
        assertEquals(1, first.get());
        assertEquals(1, second.get());
        assertEquals(1, late.get());
    }

    @Test
    public void serialUnsubscribesTheMemberItReplaces() {
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        AtomicInteger late = new AtomicInteger();
        c serial = new c();
        // Adding second is expected to unsubscribe first at once while second stays live.
        serial.a(counting(first));
        serial.a(counting(second));
        assertEquals(1, first.get());
        assertEquals(0, second.get());

        serial.unsubscribe();
        serial.unsubscribe();
        // Added after unsubscribe, late is expected to be unsubscribed right away.
        serial.a(counting(late));

        assertEquals(1, first.get());
        assertEquals(1, second.get());
        assertEquals(1, late.get());
    }
}
