/*
 * Tests HttpCommunication against a local com.sun HttpServer that is started before each test and
 * stopped after it. Requests go either through the start activity's Send button, polling the main
 * looper until the reply field fills, or through direct doInBackground calls on the test thread.
 * The server records each request's Authorization header in a field so the tests can check how
 * tokens are sent. BaseUrlDecider is a shared singleton, and the tests compare its URL before and
 * after each failure to see which kinds of failure move it on.
 */
package com.seldalio.communication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.seldalio.seldalioShared.R;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.SeldalioSharedStartActivity;
import com.seldalio.utils.BaseUrlDecider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class HttpCommunicationTest {

    private HttpServer server;
    /**
     * Overwritten by every request, so it holds the header of the last one, or null when that
     * request sent none.
     */
    private String authorization;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose a free port; the backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        serve(server);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** /echo answers with the body it got, /forbidden with 403, /seeOther with a 303 and no Location. */
    private void serve(HttpServer server) {
        server.createContext("/", (HttpExchange exchange) -> {
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            int status = path.equals("/forbidden") ? 403 : path.equals("/seeOther") ? 303 : 200;
            // The response length is the body length. An empty body gives 0, which this API treats
            // as a chunked body rather than none, and that is still fine for an echo.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Uses the same initializer pattern as the start activity, so direct calls build requests the
     * way the screen does.
     */
    private static HttpCommunication poster(String url) {
        return new HttpCommunication(false) {
            {
                setUrl(url);
            }
        };
    }

    /** Types into the start's fields, presses Send and returns what it shows. */
    private String send(SeldalioSharedStartActivity activity, String url, String body, String token)
            throws InterruptedException {
        ((EditText) activity.findViewById(R.id.url)).setText(url);
        ((EditText) activity.findViewById(R.id.body)).setText(body);
        ((EditText) activity.findViewById(R.id.token)).setText(token);
        TextView reply = activity.findViewById(R.id.reply);
        reply.setText("");
        activity.findViewById(R.id.buttonSend).performClick();
        // Waits at most 200 × 50 ms = 10 s. Idling the main looper lets onPostExecute run and fill
        // the reply, which was cleared first so an earlier reply is not taken for this one.
        for (int i = 0; i < 200 && reply.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return reply.getText().toString();
    }

    @Test
    public void postsThroughTheStartWithAndWithoutAToken() throws InterruptedException {
        SeldalioSharedStartActivity activity = Robolectric.buildActivity(SeldalioSharedStartActivity.class).setup().get();
        assertEquals("{\"pickup\":\"now\"}", send(activity, url("/echo"), "{\"pickup\":\"now\"}", "abc"));
        // A non-empty token is sent as a Bearer header; an empty token sends no Authorization
        // header at all.
        assertEquals("Bearer abc", authorization);
        assertEquals("{}", send(activity, url("/echo"), "{}", ""));
        assertNull(authorization);
    }

    @Test
    public void aRefusedConnectionMovesToTheNextBaseUrl() throws Exception {
        SeldalioSharedStartActivity activity = Robolectric.buildActivity(SeldalioSharedStartActivity.class).setup().get();
        int closedPort;
        // Binding and then closing a socket yields a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String before = BaseUrlDecider.getInstance().getBaseUrl();
        assertEquals("exception " + HttpCommunication.EXCEPTION_CONNECTION,
                send(activity, "http://localhost:" + closedPort + "/echo", "{}", ""));
        String next = ((EditText) activity.findViewById(R.id.url)).getText().toString();
        // The url field was rewritten from BaseUrlDecider, which must have moved to a different
        // URL.
        assertNotEquals(before, next);
        assertEquals(BaseUrlDecider.getInstance().getBaseUrl(), next);
    }

    @Test
    public void repliesWithoutAUrlAndOnErrors() {
        // An empty URL gives null, not the "" of a failure, and an HTTP 403 gives an error-code
        // reply rather than an exception id.
        assertNull(poster("").doInBackground("{}"));
        assertEquals("{errorCode:403}", poster(url("/forbidden")).doInBackground("{}"));

        String base = BaseUrlDecider.getInstance().getBaseUrl();
        HttpCommunication seeOther = poster(url("/seeOther"));
        assertEquals("", seeOther.doInBackground("{}"));
        assertEquals(HttpCommunication.EXCEPTION_PROTOCOL, seeOther.getExceptionId());
        // Unlike a connection failure, a protocol failure leaves the base URL where it was.
        assertEquals(base, BaseUrlDecider.getInstance().getBaseUrl());
    }

    @Test
    public void anUntrustedCertificateIsAnSslFailure() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // Loads the server's key from a test resource; the client is expected not to trust its
        // certificate, so the handshake fails.
        keys.load(getClass().getResourceAsStream("/localhost.p12"), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the defaults; only the server's key
        // matters here.
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve(https);
        https.start();
        try {
            String base = BaseUrlDecider.getInstance().getBaseUrl();
            HttpCommunication post = poster("https://localhost:" + https.getAddress().getPort() + "/echo");
            assertEquals("", post.doInBackground("{}"));
            assertEquals(HttpCommunication.EXCEPTION_SSL_CERT, post.getExceptionId());
            assertEquals(base, BaseUrlDecider.getInstance().getBaseUrl());
        } finally {
            https.stop(0);
        }
    }

    private static Object httpsHostnameVerifier() {
        // Reads the verifier that the https scheme's socket factory was built with. Each call
        // makes a fresh poster, so the result reflects the setting at that moment.
        return ((SSLSocketFactory) poster("").httpClient.getConnectionManager().getSchemeRegistry()
                .getScheme("https").getSocketFactory()).getHostnameVerifier();
    }

    @Test
    public void theSettingPicksTheHostnameVerifier() {
        assertEquals(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER, httpsHostnameVerifier());
        // commit writes synchronously, so the poster made next sees STRICT.
        RuntimeEnvironment.getApplication().getSharedPreferences(SeldalioSharedApplication.SETTINGS, 0).edit()
                .putString(SeldalioSharedApplication.SSL_HOST_VERIFIER, "STRICT").commit();
        assertEquals(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER, httpsHostnameVerifier());
    }
}
