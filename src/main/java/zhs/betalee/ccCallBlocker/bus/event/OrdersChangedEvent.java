package zhs.betalee.ccCallBlocker.bus.event;

/**
 * Posted after the stored orders changed.
 */
public final class OrdersChangedEvent {
}
