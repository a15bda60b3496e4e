/*
 * Posts form messages to the ServerChan endpoint through one shared OkHttp client with ten-second
 * timeouts. getInstance creates the single instance and sets the key used in the endpoint address.
 * sendMessage enqueues the request, and its OkHttp callbacks post a SuccessNotifier or
 * FailureNotifier to a main-looper Handler so the listener runs on the main thread.
 */
package zhs.betalee.ccCallBlocker.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * ServerChan客户端
 */
public class ServerChanClient {

    /**
     * volatile lets the double-checked locking in getInstance see a fully built instance.
     */
    private volatile static ServerChanClient instance;

    /**
     * The key of the latest getInstance call. Messages are posted to it.
     */
    private static String sendKey = "";
    private Handler handler;
    private OkHttpClient client;
    private static final MediaType formMediaType = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    private ServerChanClient(Context context) {
        client = new OkHttpClient().newBuilder()
                //设置超时
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS).build();
        handler = new Handler(context.getMainLooper());
    }


    /**
     * Keeps the application context rather than the given one. Every call sets the key that
     * messages are posted to.
     */
    public static ServerChanClient getInstance(Context context, String key) {
        if (instance == null) {
            synchronized (ServerChanClient.class) {
                if (instance == null) {
                    instance = new ServerChanClient(context.getApplicationContext());
                }
            }
        }
        // Because sendKey is static and set on every call, callers with different keys share it,
        // and sendMessage uses whichever was set last.
        sendKey = key;
        return instance;
    }

    /**
     * 发送消息
     */
    public final <T> Call sendMessage(HashMap<String, String> entity, final ResponseListener<T> listener) {
        try {
            FormBody.Builder builder = new FormBody.Builder();
            for (String key : entity.keySet()) {
                builder.add(key, entity.get(key));
            }
            FormBody formBody = builder.build();
            // The base can be replaced with the serverchan.url system property; with key k the
            // address is the base followed by k and ".send".
            String apiUrl = System.getProperty("serverchan.url", "https://sc.ftqq.com/")+sendKey+".send";
            Request request = new Request.Builder()
                    .addHeader("Content-type", "application/x-www-form-urlencoded")
                    .url(apiUrl)
                    .post(formBody)
                    .build();

            Call call = client.newCall(request);

            // enqueue returns at once; the callbacks run on an OkHttp thread, so results are
            // posted through the handler.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    handler.post(new FailureNotifier(ServerChanClient.this, listener, "访问失败"));
                    Log.e("RequestServerChen", e.toString());

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        // The whole body is read as a string and handed to onSuccess, so listeners
                        // get text whatever T is.
                        final String body = response.body().string();
                        Log.e("RequestServerChen", "response ----->" + body);
                        handler.post(new SuccessNotifier(ServerChanClient.this, listener, body));

                    } else {
                        // A non-2xx status is reported as a server error; the unread body is closed.
                        response.close();
                        handler.post(new FailureNotifier(ServerChanClient.this, listener, "服务器错误"));


                    }
                }
            });
            return call;

        } catch (Exception e) {
            Log.e("RequestServerChen", e.toString());

        }
        // Any exception while building the request, such as from the entity map, returns null and
        // no listener is called.
        return null;
    }

    public interface ResponseListener<T> {
        void onSuccess(T t);

        void onError(String error);
    }

}
