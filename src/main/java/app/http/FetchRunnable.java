/*
 * Runs one HTTP request off the main thread and hands the status, body and headers back through a
 * Flutter method result. The host is resolved first and the URL rebuilt around the first address
 * if there is one. The caller's headers and timeouts are then applied and the whole body is read
 * into memory. Either a ResponseReplyRunnable or a FETCH error is posted to the activity's UI
 * thread. Fields are set once in the constructor and only read by run.
 */
package app.http;

import com.lannovik.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs one native_http fetch on the activity's executor. The host is resolved through
 * MainActivity.resolveHost; with an address the request goes to the first one, the original host
 * staying in the Host header and in the https certificate check. Without one, the URL is used as
 * given. The answer goes back on the main thread.
 */
public final class FetchRunnable implements Runnable {
    public final String url;
    public final MainActivity activity;
    public final int timeoutMs;
    public final Map headers;
    public final MethodChannel.Result result;

    public FetchRunnable(String url, MainActivity activity, int timeoutMs, Map headers, MethodChannel.Result result) {
        this.url = url;
        this.activity = activity;
        this.timeoutMs = timeoutMs;
        this.headers = headers;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            URL target = new URL(this.url);
            String host = target.getHost();
            List addresses = MainActivity.resolveHost(host);
            URL direct = addresses.isEmpty() ? target
                    : new URL(target.getProtocol(), (String) addresses.get(0), target.getPort(), target.getFile());
            HttpURLConnection connection = (HttpURLConnection) direct.openConnection();
            if (!addresses.isEmpty()) {
                // Port -1 means no explicit port, so the header is the bare host; otherwise it is
                // host:port, as in site.test:8080.
                connection.setRequestProperty("Host", target.getPort() == -1 ? host : host + ":" + target.getPort());
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifierDelegate(host));
                }
            }
            // Caller headers are applied after Host, so a caller-supplied Host replaces it; a null
            // map throws here and ends in the FETCH error below.
            for (Object entry : this.headers.entrySet()) {
                Map.Entry header = (Map.Entry) entry;
                connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
            }
            connection.setConnectTimeout(this.timeoutMs);
            connection.setReadTimeout(this.timeoutMs);
            int statusCode = connection.getResponseCode();
            // Status 400 and above is read from the error stream so error bodies still reach Dart;
            // that stream can be null, which leaves the body empty.
            InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream in = stream) {
                    in.transferTo(body);
                }
            }
            HashMap responseHeaders = new HashMap();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The null key holds the status line and is skipped.
                if (header.getKey() != null) {
                    // Repeated headers are joined, so values a and b become "a, b".
                    responseHeaders.put(header.getKey(), String.join(", ", header.getValue()));
                }
            }
            connection.disconnect();
            this.activity.runOnUiThread(new ResponseReplyRunnable(this.result, statusCode, body.toByteArray(), responseHeaders));
        } catch (Exception e) {
            // Any failure, from a malformed URL to a timeout or refused connection, answers FETCH
            // with the exception message, which may be null.
            this.activity.runOnUiThread(() -> this.result.error("FETCH", e.getMessage(), null));
        }
    }
}
