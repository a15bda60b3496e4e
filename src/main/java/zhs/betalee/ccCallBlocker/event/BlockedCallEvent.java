/*
 * Carries a blocked number, its rule text and the silent period in seconds to subscribers;
 * CallBlockRunnable and NetworkBlockCallback post it before waiting that period. The no-argument
 * constructor leaves both strings null and silenceTime 0.
 */
package zhs.betalee.ccCallBlocker.event;

public final class BlockedCallEvent {
    protected String number;
    protected long silenceTime;
    protected String blockedRule;

    public BlockedCallEvent() {
    }

    public BlockedCallEvent(String number, String blockedRule, long silenceTime) {
        this.number = number;
        this.silenceTime = silenceTime;
        this.blockedRule = blockedRule;
    }

    public final String getNumber() {
        return number;
    }

    public final long getSilenceTime() {
        return silenceTime;
    }

    public final String getBlockedRule() {
        return blockedRule;
    }
}
