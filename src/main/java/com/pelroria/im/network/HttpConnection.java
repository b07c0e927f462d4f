/*
 * Makes the two kinds of HTTP request the client uses. getFromHttpUrl runs a one-off Apache
 * HttpClient GET and reports the result only through the handler, either inline or on a new
 * thread. call is synchronous and uses HttpURLConnection; it returns the status and body as a
 * Packet for Server to check. readAll drains and closes a response stream for call.
 */
package com.pelroria.im.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

/**
 * HTTP calls: plain GETs whose response goes to a handler (ads), and the gateway's form POSTs.
 */
public class HttpConnection {

    public interface HttpResponseHandler {
        void responseReceived(HttpResponse response);

        /** errorCode is the HTTP status, or -1 when no answer came. */
        void handleError(int errorCode, Exception e);
    }

    /**
     * GETs url (honouring the http.proxyHost settings) and hands a 200 answer to the handler,
     * on a new thread when async.
     */
    public static void getFromHttpUrl(final String url, boolean async, final HttpResponseHandler handler)
            throws OutOfCoverageException {
        // The connectivity check runs on the caller's thread before any thread starts, so a device
        // with no network gets an exception instead of a handler callback.
        if (NetworkState.isNotConnected()) {
            throw new OutOfCoverageException(NetworkState.getErrorMessage());
        }
        Runnable get = new Runnable() {
            public void run() {
                // Plain http only: android-all's old org.apache.http.conn.ssl breaks HttpClient's SSL setup.
                CloseableHttpClient client = HttpClients.custom()
                        .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                        .setRoutePlanner(new SystemDefaultRoutePlanner(null)).build();
                // Any exception thrown in this block reaches handleError with -1, including one
                // thrown by the handler's own responseReceived.
                try {
                    CloseableHttpResponse response = client.execute(new HttpGet(url));
                    try {
                        int code = response.getStatusLine().getStatusCode();
                        if (code == 200) {
                            handler.responseReceived(response);
                        } else {
                            handler.handleError(code, new UnexpectedResponseCodeException(code));
                        }
                    } finally {
                        // The response is closed before the client, and this happens whether the
                        // handler returned or threw.
                        response.close();
                    }
                } catch (Exception e) {
                    handler.handleError(-1, e);
                } finally {
                    try {
                        client.close();
                    } catch (IOException e) {
                        // nothing left to release
                    }
                }
            }
        };
        // When synchronous, the handler runs on the caller's thread before this method returns.
        if (async) {
            new Thread(get, "HttpConnection").start();
        } else {
            get.run();
        }
    }

    /** POSTs params form-encoded to url, or GETs with them as a query when get is true. */
    public static Packet call(String url, Map<String, String> params, boolean get, int timeoutMillis)
            throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // Entries are joined in the map's iteration order, and a null value is sent as empty;
            // for example {a:"x y", b:null} becomes "a=x+y&b=".
            form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        // For a GET the query is always appended after "?", even when params is empty.
        HttpURLConnection conn = (HttpURLConnection) new URL(get ? url + "?" + form : url).openConnection();
        // The connect timeout is fixed at 10 seconds; only the read timeout follows the caller's
        // value.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(timeoutMillis);
        try {
            if (!get) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Codes of 400 and above are read from the error stream, which may be null; Packet
            // then stores an empty body.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            return new Packet(code, in == null ? null : readAll(in));
        } finally {
            conn.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads in 8 KB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
