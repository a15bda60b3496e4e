/*
 * Receives the result of the ServerChanClient send made by the idle branch; both success and error
 * are ignored, so a failed forward leaves no trace.
 */
package zhs.betalee.ccCallBlocker;

import zhs.betalee.ccCallBlocker.util.ServerChanClient;

final class SendResultCallback implements ServerChanClient.ResponseListener {
    final IncomingCallListener listener;

    SendResultCallback(IncomingCallListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(Object response) {}

    @Override
    public final void onError(String error) {}
}
