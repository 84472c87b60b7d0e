/*
 * Runs each GET on a new thread, so the caller's thread never waits, and reports back by sending
 * exactly one message to the given handler. On status 200 the message keeps the requested what and
 * carries the body under "result"; otherwise its what is REQUEST_FAILED. The system property
 * BASE_PROPERTY replaces the WECHAT_API prefix in the url, so the same calls can reach another
 * server.
 */
package util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** GET requests to WeChat's OAuth API; each answer reaches the handler as a message. */
public class WechatApi {
    /** WeChat's API address as the callers write it. */
    public static final String WECHAT_API = "https://api.weixin.qq.com";
    /** The setting "wechat.api.base" (a system property) points the requests at another address. */
    public static final String BASE_PROPERTY = "wechat.api.base";
    /** What a failed request (no connection, or an HTTP status other than 200) reaches the handler as. */
    public static final int REQUEST_FAILED = 500;

    /** Off the main thread: the body reaches handler as message what with data "result". */
    public static void request(final Handler handler, final String url, final int what) {
        new Thread(() -> {
            // The message is taken first and keeps the caller's what until a failure overwrites
            // it; every path below ends by sending it once.
            final Message message = Message.obtain(handler, what);
            try {
                final String base = System.getProperty(BASE_PROPERTY, WECHAT_API);
                // replace swaps every occurrence of WECHAT_API; with the property unset, base
                // equals WECHAT_API and the url stays the same.
                final HttpURLConnection connection = (HttpURLConnection) new URL(url.replace(WECHAT_API, base)).openConnection();
                try {
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        final Bundle data = new Bundle();
                        data.putString("result", readBody(connection.getInputStream()));
                        message.setData(data);
                    } else {
                        message.what = REQUEST_FAILED;
                    }
                } finally {
                    // This runs even when reading the body throws, and the catch below still turns
                    // the message into REQUEST_FAILED.
                    connection.disconnect();
                }
            } catch (final Exception ex) {
                message.what = REQUEST_FAILED;
            }
            handler.sendMessage(message);
        }).start();
    }

    private static String readBody(final InputStream in) throws java.io.IOException {
        try (InputStream stream = in) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The body is decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        }
    }
}
