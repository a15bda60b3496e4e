/*
 * Factory methods for subscriptions: both a() overloads build action-backed rx.subscriptions.a_2
 * instances, the no-argument one holding no action, while b() returns one shared instance that
 * always reports unsubscribed and ignores unsubscribe.
 */
package rx.subscriptions;

import rx.Subscription;
import rx.functions.Action0;

/**
 * Helper methods and utilities for creating and working with {@link Subscription} objects.
 */
public final class d {
    private static final a_2 a = new a_2();

    static final class a_2 implements Subscription {
        @Override
        public final boolean isUnsubscribed() {
            return true;
        }

        @Override
        public final void unsubscribe() {
        }
    }

    public static Subscription a() {
        return rx.subscriptions.a_2.a();
    }

    public static Subscription a(Action0 unsubscribe) {
        return rx.subscriptions.a_2.a(unsubscribe);
    }

    public static Subscription b() {
        return a;
    }
}
