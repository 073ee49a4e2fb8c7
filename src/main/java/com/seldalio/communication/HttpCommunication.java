/*
 * Sends one JSON POST over HTTP or HTTPS on an AsyncTask background thread and returns the reply
 * as a string. The constructor builds a DefaultHttpClient with timeouts and a scheme registry
 * whose https entry uses CustomSSLSocketFactory. setUrl must be called before execute, whose first
 * argument is the body and optional second a bearer token. doInBackground hands these to sendPost,
 * which stores the kind of failure in the static exception_id that getExceptionId reads back
 * afterwards.
 */
package com.seldalio.communication;

import android.os.AsyncTask;
import android.util.Log;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.BaseUrlDecider;
import com.seldalio.utils.LOG;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The type parameters are the POST body (plus optional token) in and the reply text out; with Void
 * progress, nothing is published while the request runs.
 */
public class HttpCommunication extends AsyncTask<String, Void, String> {

    DefaultHttpClient httpClient;
    HttpContext localContext;
    /**
     * Request and response are fields, but sendPost rebuilds them on every call.
     */
    HttpResponse response = null;
    HttpPost httpPost = null;
    HttpGet httpGet = null;
    private String url = "";


    /**
     * EXCEPTION_NONE only means the last execute did not throw, so an empty or 403 reply can still
     * come with it.
     */
    public static int EXCEPTION_CONNECTION = 1;
    public static int EXCEPTION_PROTOCOL = 2;
    public static int EXCEPTION_SSL_CERT = 3;
    public static int EXCEPTION_NONE = 0;
    /**
     * Static, so every instance writes and reads the same value: getExceptionId returns the
     * outcome of whichever request last finished, not necessarily this instance's.
     */
    public static int exception_id = EXCEPTION_NONE;

    public HttpCommunication(boolean longTimeOut) {

        HttpParams httpParameters = new BasicHttpParams();

        // The connection timeout is the same in both modes; only the socket read timeout
        // (SO_TIMEOUT) depends on longTimeOut.
        HttpConnectionParams.setConnectionTimeout(httpParameters, SeldalioDefs.CONN_TIMEOUT_MILLISECS);

        if (longTimeOut)
            HttpConnectionParams.setSoTimeout(httpParameters, SeldalioDefs.LONG_SO_TIMEOUT_MILLISECS);
        else
            HttpConnectionParams.setSoTimeout(httpParameters, SeldalioDefs.SHORT_SO_TIMEOUT_MILLISECS);

        SchemeRegistry schemeReg = new SchemeRegistry();
        schemeReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A KeyStore must be loaded before use; load(null, null) makes an empty one, which
            // only satisfies the superclass constructor because sockets come from the custom
            // SSLContext.
            trustStore.load(null, null);

            SSLSocketFactory sf = new CustomSSLSocketFactory(trustStore);
            // Only STRICT selects strict hostname checking; BROWSER_COMPAT and any other setting
            // both get the browser-compatible verifier.
            if (SeldalioSharedApplication.getInstance().getSSLHostVerifier() == SeldalioSharedApplication.HOST_VERIFIER.BROWSER_COMPAT)
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            else if (SeldalioSharedApplication.getInstance().getSSLHostVerifier() == SeldalioSharedApplication.HOST_VERIFIER.STRICT)
                sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            else
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            // Port 443 applies to https URLs that give no explicit port, as 80 does for http.
            schemeReg.register(new Scheme("https", sf, 443));

        } catch (Exception e) {
        }

        // sendPost shuts this manager down after each execute, failed or not, so each instance
        // serves one request.
        ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParameters, schemeReg);
        httpClient = new DefaultHttpClient(manager, httpParameters);
        localContext = new BasicHttpContext();
    }

    // Returns the platform's default X509 trust manager (system CA store).
    private static X509TrustManager getDefaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager manager : tmf.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        // Propagates through the CustomSSLSocketFactory constructor into the catch of the
        // HttpCommunication constructor.
        throw new KeyStoreException("No default X509TrustManager available");
    }

    /**
     * Both socket-creating methods take sockets from this class's own SSLContext, so TLS
     * handshakes use the trust manager built below rather than the keystore given to super.
     */
    public class CustomSSLSocketFactory extends SSLSocketFactory {
        /**
         * The context cannot make sockets until init runs at the end of the constructor.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public CustomSSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Fetched once per factory and captured by the anonymous trust manager below.
            final X509TrustManager defaultTrustManager = getDefaultTrustManager();

            // Server chains must be trusted by the system CA store and be currently valid.
            TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Throws CertificateException by itself when the chain does not lead to a
                    // system CA, so the validity check below only runs for chains that pass.
                    defaultTrustManager.checkServerTrusted(chain, authType);
                    try {
                        // chain[0] is the server's own certificate; checkValidity compares its
                        // validity dates with the current time, and any failure is rethrown as a
                        // CertificateException, which fails the handshake.
                        chain[0].checkValidity();
                    } catch (Exception e) {
                        throw new CertificateException("Certificate not valid or trusted.");
                    }
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
            };

            // No key managers, so no client certificate is offered, and the default SecureRandom
            // is used.
            sslContext.init(null, new TrustManager[]{tm}, null);
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket that the client connects afterwards.
            return sslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            // Layers TLS over an already connected socket, as when tunnelling through a proxy.
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }
    }

    /**
     * Returns null when no URL is set, an empty string when the body cannot be encoded or the
     * request throws, "{errorCode:403}" for a 403, and otherwise the response body as UTF-8
     * whatever its status.
     */
    private String sendPost(String postData, String bearerToken) {

        String postReply = "";
        StringEntity strEntity;

        if (url.length() == 0)
            return (null);

        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
        httpPost = new HttpPost(url);
        response = null;
        httpPost.setHeader("User-Agent", "Seldalio Android Booking System");
        httpPost.setHeader("Accept", "text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
        httpPost.setHeader("Content-Type", "application/json");
        // Asks the server to close the connection after replying, matching the single request this
        // client makes.
        httpPost.setHeader("Connection", "close");

        // A null or empty token sends no Authorization header; a token abc becomes "Bearer abc".
        if (bearerToken != null && !bearerToken.isEmpty()) {
            String token = String.format("Bearer %s", bearerToken);
            httpPost.setHeader("Authorization", token);
        }

        try {
            strEntity = new StringEntity(postData, HTTP.UTF_8);
        } catch (Exception e) {
            LOG.e("Booker", "HttpUtils Exception1: " + e);
            return (postReply);
        }

        httpPost.setEntity(strEntity);

        // Reset only after the body is built, so an encoding failure above returns with the
        // previous request's code still in place.
        exception_id = EXCEPTION_NONE;

        try {
            response = httpClient.execute(httpPost, localContext);
            if (response != null) {
                // A 403 body is never read; the caller gets the code wrapped in braces instead.
                if(response.getStatusLine().getStatusCode() == 403) {
                    postReply = String.format("{errorCode:%d}", response.getStatusLine().getStatusCode());
                }
                else {
                    postReply = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
                }
                // Logs the full reply text at info level.
                Log.i("Response***", "" + postReply);
            }
        } catch (SSLException e) {
            // Caught before the generic branch because SSLException is an IOException, so
            // certificate failures do not call moveNext.
            LOG.e("Booker", "SSL Exception " + e);
            exception_id = EXCEPTION_SSL_CERT;
        } catch (ClientProtocolException e) {
            // Also an IOException subclass, kept apart for the same reason.
            LOG.e("Booker", "ClientProtocolException " + e);
            exception_id = EXCEPTION_PROTOCOL;
        } catch (Exception e) {
            // Any other failure, including timeouts and unreachable hosts, calls BaseUrlDecider's
            // moveNext before recording a connection error.
            BaseUrlDecider.getInstance().moveNext();
            LOG.e("Booker", "HttpUtils Exception2: " + e);
            exception_id = EXCEPTION_CONNECTION;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return (postReply);
    }

    public int getExceptionId() {
        return (exception_id);
    }


    @Override
    protected String doInBackground(String... strings) {
        // strings[0] is the body; an empty argument list throws here.
        String params = strings[0];
        String bearerToken = null;
        // A token is read only when exactly two arguments are given; with three or more, no token
        // is sent.
        if(strings.length == 2)
            bearerToken = strings[1];
        return sendPost(params, bearerToken);
    }


    @Override
    protected void onPostExecute(String o) {
        // Only defers to the base class with the value doInBackground returned.
        super.onPostExecute(o);
    }

    protected void setUrl(String url) {
        // Must be called before execute; with an empty URL sendPost returns null without
        // contacting a server.
        this.url = url;
    }

}
