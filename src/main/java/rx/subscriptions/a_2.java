/*
 * Wraps an optional Action0 that runs at most once. unsubscribe atomically swaps in the shared
 * no-op sentinel b, and only the caller that swapped out a real action runs it; isUnsubscribed
 * just compares against that sentinel.
 */
package rx.subscriptions;

import java.util.concurrent.atomic.AtomicReference;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Subscription that invokes an Action0 when unsubscribed.
 */
public final class a_2 implements Subscription {
    static final Action0 b = new Action0() {
        @Override
        public final void call() {
        }
    };
    final AtomicReference<Action0> a;

    public a_2() {
        this.a = new AtomicReference<Action0>();
    }

    private a_2(Action0 action) {
        this.a = new AtomicReference<Action0>(action);
    }

    public static a_2 a() {
        return new a_2();
    }

    public static a_2 a(Action0 action) {
        return new a_2(action);
    }

    @Override
    public final boolean isUnsubscribed() {
        return this.a.get() == b;
    }

    @Override
    public final void unsubscribe() {
        if (this.a.get() != b) {
            Action0 action = this.a.getAndSet(b);
            // A null action, from the no-argument factory, is skipped.
            if (action != null && action != b) {
                action.call();
            }
        }
    }
}
