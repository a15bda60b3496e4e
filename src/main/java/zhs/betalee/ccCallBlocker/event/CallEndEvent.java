/*
 * Fieldless marker posted just before a matched call is ended.
 */
package zhs.betalee.ccCallBlocker.event;

public final class CallEndEvent {
}
