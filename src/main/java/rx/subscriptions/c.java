/*
 * Holds one replaceable Subscription inside an immutable pair of unsubscribed flag and current
 * subscription, changed only through compare-and-set retry loops. Setting a subscription
 * unsubscribes the one it replaced, and once the holder is unsubscribed, any later subscription is
 * unsubscribed at once instead of stored.
 */
package rx.subscriptions;

import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;

/**
 * Subscription that when unsubscribed, unsubscribes its underlying subscription
 * and will always contain the latest Subscription set to it.
 * Setting a new Subscription unsubscribes the previous one.
 */
public final class c implements Subscription {
    final AtomicReference<a_2> a;

    public c() {
        this.a = new AtomicReference<a_2>(new a_2(false, d.a()));
    }

    public final void a(Subscription subscription) {
        if (subscription == null) {
            throw new IllegalArgumentException("Subscription can not be null");
        }
        AtomicReference<a_2> localState = this.a;
        do {
            a_2 oldState = localState.get();
            if (oldState.a) {
                subscription.unsubscribe();
                return;
            }
            // On a lost race the loop rereads the state, so only the winning thread unsubscribes
            // the replaced subscription.
            if (localState.compareAndSet(oldState, new a_2(oldState.a, subscription))) {
                oldState.b.unsubscribe();
                return;
            }
        } while (true);
    }

    @Override
    public final boolean isUnsubscribed() {
        return this.a.get().a;
    }

    @Override
    public final void unsubscribe() {
        AtomicReference<a_2> localState = this.a;
        do {
            a_2 oldState = localState.get();
            if (oldState.a) {
                return;
            }
            // The final state keeps the current subscription, and only the call that flips the
            // flag unsubscribes it.
            if (localState.compareAndSet(oldState, new a_2(true, oldState.b))) {
                oldState.b.unsubscribe();
                return;
            }
        } while (true);
    }

    private static final class a_2 {
        final Subscription b;
        final boolean a;

        a_2(boolean unsubscribed, Subscription subscription) {
            this.a = unsubscribed;
            this.b = subscription;
        }
    }
}
