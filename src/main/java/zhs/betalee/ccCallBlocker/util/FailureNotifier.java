/*
 * Carries an error message from ServerChanClient's network callbacks onto its handler thread and
 * passes it to the listener's onError when a listener was given.
 */
package zhs.betalee.ccCallBlocker.util;

final class FailureNotifier implements Runnable {

    final ServerChanClient client;
    final ServerChanClient.ResponseListener listener;
    final String message;

    FailureNotifier(ServerChanClient client, ServerChanClient.ResponseListener listener, String message) {
        this.client = client;
        this.listener = listener;
        this.message = message;
    }

    @Override
    public final void run() {
        if (listener != null) {
            listener.onError(message);
        }
    }
}
