package rx.subscriptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.exceptions.Exceptions;

/**
 * Subscription that represents a group of Subscriptions that are unsubscribed together.
 */
public final class b implements Subscription {

    /**
     * Created lazily on the first add and set back to null on unsubscribe. Being a Set, adding the
     * same subscription twice keeps one entry.
     */
    private Set<Subscription> a;
    /**
     * Volatile so the unlocked fast-path checks see a true written under the lock.
     */
    private volatile boolean b;

    public final void a(final Subscription s) {
        // Already-unsubscribed members are never stored.
        if (s.isUnsubscribed()) {
            return;
        }
        // Re-checked under the lock so an add cannot slip in after unsubscribe() has taken the
        // set.
        if (!this.b) {
            synchronized (this) {
                if (!this.b) {
                    if (this.a == null) {
                        this.a = new HashSet<Subscription>(4);
                    }
                    this.a.add(s);
                    return;
                }
            }
        }
        // call after leaving the synchronized block so we're not holding a lock while executing this
        s.unsubscribe();
    }

    public final void b(final Subscription s) {
        if (this.b) {
            return;
        }
        boolean unsubscribe = false;
        synchronized (this) {
            if (this.b || this.a == null) {
                return;
            }
            // Only a member actually present gets unsubscribed, so removing an unknown or
            // already-removed one does nothing.
            unsubscribe = this.a.remove(s);
        }
        // if we removed successfully we then need to call unsubscribe on it (outside of the lock)
        if (unsubscribe) {
            s.unsubscribe();
        }
    }

    @Override
    public final boolean isUnsubscribed() {
        return this.b;
    }

    @Override
    public final void unsubscribe() {
        if (this.b) {
            return;
        }
        Collection<Subscription> subs;
        List<Throwable> es = null;
        synchronized (this) {
            if (this.b) {
                return;
            }
            // The flag and the detached set change together under the lock. Any later add
            // therefore unsubscribes its argument at once instead of storing it.
            this.b = true;
            subs = this.a;
            this.a = null;
        }
        // only reached once per instance; the members are unsubscribed outside the lock
        if (subs != null) {
            for (Subscription s : subs) {
                try {
                    // One failing member does not stop the rest. All errors are gathered and
                    // thrown together once every member has been tried.
                    s.unsubscribe();
                } catch (Throwable e) {
                    if (es == null) {
                        es = new ArrayList<Throwable>();
                    }
                    es.add(e);
                }
            }
            Exceptions.throwIfAny(es);
        }
    }
}
