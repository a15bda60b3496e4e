/*
 * Sends one request to a fixed decoded address and reports true only when the reply is a direct
 * HTTP 200; the callback runs once in every case, with null label and detail.
 */
package zhs.betalee.ccCallBlocker.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PortalProbe implements Runnable {

    final RemoteConfigFetcher fetcher;
    final RemoteConfigFetcher.CheckCallback callback;
    public PortalProbe(RemoteConfigFetcher fetcher, RemoteConfigFetcher.CheckCallback callback) {
        this.fetcher = fetcher;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final String probeUrl = new String(StringDecoder.decode("aHR0cDovL2NuLmJpbmcuY29t"));
        HttpURLConnection connection = null;
        boolean result = false;
        try {
            connection = (HttpURLConnection) new URL(probeUrl).openConnection();
            // Redirects are not followed, so a 3xx reply leaves result false instead of counting
            // the redirect target's 200.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setUseCaches(false);
            // Opening the stream sends the request; HttpURLConnection throws IOException here for
            // a status of 400 or more, which lands in the catch with result false.
            connection.getInputStream();
            com.b.a.f.a("ResponseCode %s,ContentLength %s", connection.getResponseCode(), connection.getContentLength());
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = true;
            }
        } catch (IOException exception) {
            com.b.a.f.a("Probably not a portal: exception %s", exception);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            callback.onResult(result, null, null);
        }

    }
}
