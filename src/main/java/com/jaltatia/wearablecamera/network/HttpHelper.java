/*
 * Sends plain HTTP requests and returns the reply body as text. httpGet and httpPost both go
 * through request, which picks GET or POST by whether a body is given. request opens the
 * connection, writes the body if there is one, checks the status and reads the whole reply,
 * logging through Logger on each failure. Every failure path returns null rather than throwing, so
 * callers must check for null.
 */
package com.jaltatia.wearablecamera.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests whose reply is text. Each returns the reply body, or null when the request
 * fails or the server answers with an error status.
 */
public class HttpHelper {

    private static final String TAG = HttpHelper.class.getSimpleName();

    /**
     * Milliseconds, used for both the connect and the read timeout; each limit applies on its own.
     */
    private static final int TIMEOUT = 15000;

    public static String httpGet(String url) {
        return request(url, null);
    }

    public static String httpPost(String url, String body, Context context) {
        // A null context skips the connectivity check and goes straight to the request.
        if (context != null && !AppUtils.isNetworkConnected(context)) {
            Logger.w(TAG, "No network for " + url);
            return null;
        }
        return request(url, body);
    }

    private static String request(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // A non-null body, even an empty one, makes the request a JSON POST; null leaves the
            // connection's default GET.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Integer division keeps only the status class: 204 gives 2 and passes, 302 gives 3
            // and returns null. A reply without a valid status code yields -1, which gives 0 and
            // also returns null.
            if (conn.getResponseCode() / 100 != 2) {
                Logger.w(TAG, url + " answered " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the stream in 4096-byte chunks until read signals the end with -1.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } catch (IOException e) {
            Logger.w(TAG, "Request to " + url + " failed", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
