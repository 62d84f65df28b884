package app.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Holds a fixed host name; verify ignores the hostname it is given and checks the session against
 * this one.
 */
public final class HostnameVerifierDelegate implements HostnameVerifier {
    public final String host;

    public HostnameVerifierDelegate(String host) {
        this.host = host;
    }

    // Checks the certificate against the expected host instead of the connection's hostname.
    @Override // javax.net.ssl.HostnameVerifier
    public final boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(this.host, session);
    }
}
