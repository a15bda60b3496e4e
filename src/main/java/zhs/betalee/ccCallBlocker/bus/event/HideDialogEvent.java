package zhs.betalee.ccCallBlocker.bus.event;

/**
 * Asks the purchase screen to hide its progress dialog.
 */
public final class HideDialogEvent {
}
