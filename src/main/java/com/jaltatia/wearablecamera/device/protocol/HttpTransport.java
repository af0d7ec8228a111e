/*
 * Sends JSON commands to the camera as HTTP POSTs and returns the response body as a string. All
 * requests share one lazily built client with a pooled, thread-safe connection manager. Non-200
 * replies and transport failures are turned into ChannelException, and some failures also
 * disconnect the channel. The stream-style hooks of CommandChannel are no-ops, so sendCommand is
 * the only path that carries data. setBaseUrl must be called before sendCommand.
 */
package com.jaltatia.wearablecamera.device.protocol;

import com.jaltatia.wearablecamera.core.CommandChannel;
import com.jaltatia.wearablecamera.core.DeviceEvents;
import com.jaltatia.wearablecamera.network.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpTransport extends CommandChannel {
    private static final String TAG2 = HttpTransport.class.getSimpleName();
    private HttpClient httpClient;
    private String baseUrl;

    public HttpTransport() {
        super(DeviceEvents.ConnStateChangedEvent.ChannelType.WIFI);
    }

    /**
     * Builds the client once, then on every call overwrites its connection and socket timeouts
     * with the given value. That timeout stays on the shared client until the next call changes
     * it.
     */
    private synchronized HttpClient obtainClient(int timeout) {
        if (httpClient == null) {
            BasicHttpParams httpParameters = new BasicHttpParams();
            // 设置连接池的超时时间
            ConnManagerParams.setTimeout(httpParameters, 1000L);
            // 设置连接超时
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            // 设置读数据超时
            HttpConnectionParams.setSoTimeout(httpParameters, 15000);

            // 设置最大连接数
            ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, new ConnPerRouteBean(20));
            // Allows 20 connections to the camera and 40 in total; a request waits up to one
            // second for a free pooled connection.
            ConnManagerParams.setMaxTotalConnections(httpParameters, 20 * 2);

            // 设置Http版本
            HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
            // 设置字符编码
            HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
            // 设置是否支持重定向
            HttpClientParams.setRedirecting(httpParameters, false);

            // 设置支持http https
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry
                    .register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            ThreadSafeClientConnManager conManager = new ThreadSafeClientConnManager(httpParameters,
                    schemeRegistry);
            httpClient = new DefaultHttpClient(conManager, httpParameters);
        }
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
        return httpClient;
    }

    /**
     * Per-request params fix the connect timeout at 5000 ms and use the caller's timeout for
     * reads.
     */
    private static void applyRequestDefaults(HttpUriRequest request, int timeout) {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        request.setParams(httpParams);

        request.addHeader("Content-type", "application/json");
        request.addHeader("charset", "UTF-8");
    }

    @Override
    protected int openChannel() {
        return 0;
    }

    @Override
    public String sendCommand(String request, int timeout) {
        // A retry count of 1 allows at most two attempts when the connect times out.
        return postJson(baseUrl, request, timeout, 1);
    }

    @Override
    public int write(byte[] data) {
        return 0;
    }

    @Override
    public String read() {
        return null;
    }

    @Override
    protected void closeChannel() {

    }

    @Override
    protected void startIoThread() {

    }

    @Override
    protected void stopIoThread() {

    }

    @SneakyThrows
    public String postJson(String url, String request, int timeout, int retry) {
        String response = null;
        Logger.debug(TAG2, "request : " + request + " timeout: " + timeout + " retry : " + retry);
        HttpClient client = obtainClient(timeout);
        HttpPost httpPost = new HttpPost(url);
        applyRequestDefaults(httpPost, timeout);
        StringEntity postingString = null;
        try {
            postingString = new StringEntity(request, "UTF-8");
            httpPost.setEntity(postingString);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            throw new ChannelException(-1, "UnsupportedEncodingException");
        }
        try {
            HttpResponse resp = client.execute(httpPost);
            int httpStatus = resp.getStatusLine().getStatusCode();
            if (httpStatus == 200) {
                String respData = EntityUtils.toString(resp.getEntity(), "UTF-8");
                response = respData;
                Logger.debug(TAG2, "response : " + response);

            } else {
                // Aborts without disconnecting, so a bad HTTP status leaves the channel connected.
                httpPost.abort();
                throw new ChannelException(-1, "HTTP RESPONSE : " + httpStatus);
            }
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
            disconnect();
            // Only this failure uses code 1; every other failure uses -1.
            throw new ChannelException(1, "ClientProtocolException");
        } catch (ParseException e) {
            e.printStackTrace();
            disconnect();
            throw new ChannelException(-1, "ParseException");
        } catch (IOException e) {
            e.printStackTrace();
            // only a connect timeout is retried
            if (e instanceof ConnectTimeoutException && retry > 0) {
                // Recursion counts retry down; with retry 1, a second connect timeout throws
                // ChannelException(-1) after disconnecting. Read timeouts and other I/O errors are
                // never retried.
                response = postJson(url, request, timeout, retry - 1);
            } else {
                disconnect();
                throw new ChannelException(-1, "IOException");
            }
        }

        return response;
    }

    public void setBaseUrl(String url) {
        baseUrl = url;
    }
}
