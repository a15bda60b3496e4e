/*
 * Delivers a response body from ServerChanClient's onResponse to the listener's onSuccess on the
 * handler's thread; the raw listener type lets the String pass as any T.
 */
package zhs.betalee.ccCallBlocker.util;

final class SuccessNotifier implements Runnable {

    final ServerChanClient client;
    final ServerChanClient.ResponseListener listener;
    final Object result;

    SuccessNotifier(ServerChanClient client, ServerChanClient.ResponseListener listener, Object result) {
        this.client = client;
        this.listener = listener;
        this.result = result;
    }

    @Override
    public final void run() {
        if (listener != null) {
            listener.onSuccess(result);
        }
    }
}
