/*
 * Carries a Context to subscribers; posted after each end-call attempt.
 */
package zhs.betalee.ccCallBlocker.event;

import android.content.Context;

public final class ContextEvent {
    public Context context;

    public ContextEvent(Context context){
        this.context = context;
    }
}
