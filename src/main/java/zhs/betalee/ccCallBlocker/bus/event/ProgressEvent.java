package zhs.betalee.ccCallBlocker.bus.event;

/**
 * Asks the purchase screen to show its progress dialog with this message.
 */
public final class ProgressEvent {
    public final String message;

    public ProgressEvent(String message) {
        this.message = message;
    }
}
