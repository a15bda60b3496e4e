package zhs.betalee.ccCallBlocker.bus.event;

/**
 * Asks the purchase screen to offer the download of the payment plugin.
 */
public final class DownloadPluginEvent {
}
