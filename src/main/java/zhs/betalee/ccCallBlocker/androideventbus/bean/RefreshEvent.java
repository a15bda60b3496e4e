/*
 * Marker with no fields; its class alone carries the meaning.
 */
package zhs.betalee.ccCallBlocker.androideventbus.bean;

public final class RefreshEvent {
}
