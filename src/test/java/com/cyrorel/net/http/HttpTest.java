/*
 * Runs HttpConnect and HttpApp against a real local HttpServer under Robolectric. Each test gets a
 * server on a free loopback port, builds an HttpSession, then waits for the listener while
 * draining the main looper, because results arrive there. handle records the method, raw query and
 * body of every request into volatile fields, which tests compare as exact strings. The failure
 * cases cover a 404, a closed port, a timeout, an unsupported method, a throwing handler and
 * cancellation; the HttpApp cases check its progress dialog and error toast.
 */
package com.cyrorel.net.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.cyrorel.os.MyEngine;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private Application app;
    private HttpServer server;
    /**
     * Scheme, loopback host and the port the system assigned, with no trailing slash, so tests
     * append a path.
     */
    private String base;
    /**
     * Written on a server executor thread and read on the test thread, hence volatile; each
     * request overwrites the one before.
     */
    private volatile String lastRequest;
    private volatile Headers lastHeaders;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Helpers such as ResUtil read the context from MyEngine, so it is set before every test.
        MyEngine.getEngine().init(app);
        // Port 0 asks the system for a free port, and a backlog of 0 means the system default; the
        // real port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        start(server);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    private void start(HttpServer httpServer) {
        // A pool lets a sleeping /slow handler run beside other requests; without an executor the
        // server handles exchanges on its dispatcher thread, one at a time.
        httpServer.setExecutor(Executors.newCachedThreadPool());
        // The root context matches every path, so one handler serves /get, /missing, /slow and the
        // rest.
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    /** Records the request; /missing answers 404, /slow answers after a second. */
    private void handle(HttpExchange exchange) throws IOException {
        // The body is read in full before replying; a GET body is empty, which is why expected
        // strings such as "GET a=1&b=x+y " end in a space.
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        lastHeaders = exchange.getRequestHeaders();
        // getRawQuery returns null when the URL has no query, so POST requests record the word
        // null, as in "POST null a=1&b=x+y".
        lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body;
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/slow")) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupted sleep returns without sending any response.
                return;
            }
        }
        boolean missing = path.equals("/missing");
        // hello is 5 bytes long, the number customResponseHandler expects from its length-counting
        // handler.
        byte[] reply = (missing ? "nope" : "hello").getBytes(UTF_8);
        exchange.getResponseHeaders().add("X-Reply", "yes");
        // A positive length makes the server send a fixed Content-Length instead of chunked
        // encoding.
        exchange.sendResponseHeaders(missing ? 404 : 200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private HttpSession session(String address) {
        // Sets only the address, so method, content type and handler keep the session's defaults;
        // postFormWithHeaders shows that the default method is POST.
        HttpSession session = new HttpSession();
        session.setAddress(address);
        return session;
    }

    private static <T> T await(Object[] holder) throws InterruptedException {
        // A ten-second cap, so a callback that never comes fails the assert below instead of
        // hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (holder[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            // Robolectric's paused main looper runs posted tasks only when idled, so the listener
            // fires here, on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(holder[0]);
        // The cast is unchecked; if the caller names the wrong T, the ClassCastException surfaces
        // where the value is used.
        @SuppressWarnings("unchecked")
        T value = (T) holder[0];
        return value;
    }

    private static HttpResult request(HttpConnect connect, HttpSession session, boolean cancel)
            throws InterruptedException {
        HttpResult[] result = new HttpResult[1];
        // A one-element array lets the lambda store the result, because a captured local must be
        // effectively final.
        connect.setOnHttpResultListener(r -> result[0] = r);
        connect.request(session);
        if (cancel) {
            // Cancels straight after starting, while the request is still in flight.
            connect.cancel();
        }
        return await(result);
    }

    private static HttpResult request(HttpSession session) throws InterruptedException {
        // A fresh HttpConnect for every call, so no listener or timeout carries over from an
        // earlier request.
        return request(new HttpConnect(), session, false);
    }

    @Test
    public void getSendsQueryAndReadsResponse() throws Exception {
        HttpSession session = session(base + "/get");
        session.setHttpMethod(HttpSession.HttpMethod.GET);
        session.addParam("a", "1");
        // The space is form-encoded as a plus sign, as the expected query "a=1&b=x+y" shows.
        session.addParam("b", "x y");
        HttpResult result = request(session);

        assertTrue(result.isSuccess());
        assertSame(session, result.getHttpSession());
        assertEquals("GET a=1&b=x+y ", lastRequest);
        assertEquals("hello", session.getResponseData());
        assertEquals(200, session.getResponseCode());
        String reply = null;
        // Names are matched ignoring case, because HTTP header names are case-insensitive and the
        // client may report them in another case.
        for (HttpPair pair : session.getResponseHeaders()) {
            if (pair.getName().equalsIgnoreCase("X-Reply")) {
                reply = pair.getValue();
            }
        }
        assertEquals("yes", reply);
    }

    @Test
    public void postFormWithHeaders() throws Exception {
        HttpSession session = session(base + "/form");
        session.addParam("a", "1");
        session.addParam("b", "x y");
        session.addHeader("X-Token", "t");
        assertTrue(request(session).isSuccess());
        // There is no query, so the raw query is null, and the params travel form-encoded in the
        // body instead.
        assertEquals("POST null a=1&b=x+y", lastRequest);
        assertEquals("t", lastHeaders.getFirst("X-Token"));
    }

    @Test
    public void postJsonAsGiven() throws Exception {
        HttpSession session = session(base + "/json");
        session.setContentType(HttpSession.ContentType.JSON);
        session.addJsonParam("{\"a\": \"x y\"}");
        session.setHttpMethod(HttpSession.HttpMethod.POST);
        assertTrue(request(session).isSuccess());
        // The JSON string reaches the server unchanged, spaces included, with no form encoding.
        assertEquals("POST null {\"a\": \"x y\"}", lastRequest);
    }

    @Test
    public void delete() throws Exception {
        HttpSession session = session(base + "/item");
        session.setHttpMethod(HttpSession.HttpMethod.DELETE);
        session.addParam("id", "7");
        assertTrue(request(session).isSuccess());
        // Like GET, DELETE puts the params in the query and sends an empty body.
        assertEquals("DELETE id=7 ", lastRequest);
    }

    @Test
    public void customResponseHandler() throws Exception {
        HttpSession session = session(base + "/get");
        session.setResponseHandler((HttpResponseHandler<Integer>) data -> data.length);
        assertTrue(request(session).isSuccess());
        // 5 is the length of the hello body; getResponseData returns the handler's Integer as it
        // is.
        assertEquals(5, session.getResponseData());
    }

    @Test
    public void failures() throws Exception {
        HttpSession missing = session(base + "/missing");
        HttpResult result = request(missing);
        assertEquals(HttpResult.HttpError.RESPONSE_ERROR, result.getHttpError());
        // The first element of extra carries the status code.
        assertEquals(404, result.getExtra()[0]);
        // The body of a failed response still passes through the handler.
        assertEquals("nope", missing.getResponseData());

        int closedPort;
        // Binding a ServerSocket and closing it at once leaves a port that is almost surely
        // unbound, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        result = request(session("http://127.0.0.1:" + closedPort + "/"));
        assertEquals(HttpResult.HttpError.CONNECT_FAILED, result.getHttpError());

        HttpConnect late = new HttpConnect();
        // The test expects a timeout of 200 to expire before /slow's one-second sleep ends.
        late.setTimeout(200);
        result = request(late, session(base + "/slow"), false);
        assertEquals(HttpResult.HttpError.CONNECT_TIME_OUT, result.getHttpError());

        HttpSession put = session(base + "/get");
        put.setHttpMethod(HttpSession.HttpMethod.PUT);
        // The server would answer this with 200, yet a PUT session ends as ERROR.
        assertEquals(HttpResult.HttpError.ERROR, request(put).getHttpError());

        HttpSession unreadable = session(base + "/get");
        unreadable.setResponseHandler((HttpResponseHandler<String>) data -> {
            throw new IOException("unreadable");
        });
        // A handler that throws on a 200 body turns the result into ERROR.
        assertEquals(HttpResult.HttpError.ERROR, request(unreadable).getHttpError());

        // cancel comes right after request, while the server is still sleeping.
        result = request(new HttpConnect(), session(base + "/slow"), true);
        assertEquals(HttpResult.HttpError.CANCEL, result.getHttpError());
    }

    @Test
    public void httpsThroughGivenFactory() throws Exception {
        File store = new File(app.getCacheDir(), "test.p12");
        char[] password = "secret".toCharArray();
        // keytool from the running JDK writes a self-signed RSA key whose subject alternative name
        // is the loopback IP, so hostname checks pass for 127.0.0.1.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "test",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                .inheritIO().start();
        // Exit status 0 means the keystore file was written.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so the client accepts this self-signed
        // certificate.
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source.
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The configurator hands the server the same SSL context, and with it the key.
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        start(https);
        try {
            HttpSession secure = session("https://127.0.0.1:" + https.getAddress().getPort() + "/get");
            // setHttps takes the client socket factory; sharing one context gives client and
            // server matching keys and trust.
            secure.setHttps(ssl.getSocketFactory());
            assertTrue(request(secure).isSuccess());
            assertEquals("hello", secure.getResponseData());

            HttpSession plain = session(base + "/get");
            plain.setHttps(ssl.getSocketFactory());
            // Speaking TLS to the plain HTTP server fails the handshake, and the test expects
            // ERROR for it, not CONNECT_FAILED.
            assertEquals(HttpResult.HttpError.ERROR, request(plain).getHttpError());
        } finally {
            // Stopped in finally, so a failed assert does not leave the HTTPS server running.
            https.stop(0);
        }
    }

    /**
     * Starts the request and returns the holder that the listener fills, so a test can act while
     * the request runs.
     */
    private HttpResult[] startAppRequest(HttpApp httpApp, String address) {
        HttpResult[] result = new HttpResult[1];
        httpApp.setOnHttpResultListener(r -> result[0] = r);
        httpApp.request(session(address));
        return result;
    }

    private HttpResult appRequest(HttpApp httpApp, String address) throws InterruptedException {
        return await(startAppRequest(httpApp, address));
    }

    @Test
    public void appShowsDialogWhileRunning() throws Exception {
        HttpApp httpApp = new HttpApp(app);
        HttpResult[] result = startAppRequest(httpApp, base + "/get");
        // The dialog is already showing before the looper has been idled, so HttpApp shows it
        // during request itself.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((HttpResult) await(result)).isSuccess());
        // Delivering the result dismisses the dialog, and a success shows no toast.
        assertFalse(dialog.isShowing());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void appFailureToasts() throws Exception {
        HttpApp httpApp = new HttpApp(app);
        appRequest(httpApp, base + "/missing");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The toast text is the library's fixed message followed by the status code from the
        // failed result.
        assertEquals("服务器返回：404", ShadowToast.getTextOfLatestToast());

        // Robolectric keeps earlier toasts, so they are cleared before checking that no new one
        // appears.
        ShadowToast.reset();
        httpApp.setShowErrorToast(false);
        appRequest(httpApp, base + "/missing");
        assertNull(ShadowToast.getLatestToast());

        // A result for a session that was never sent has no error message.
        assertNull(HttpApp.getErrorMsg(new HttpResult(new HttpSession())));
    }

    @Test
    public void appWithoutDialog() throws Exception {
        HttpApp httpApp = new HttpApp(app);
        httpApp.setDialogUseful(false);
        assertTrue(appRequest(httpApp, base + "/get").isSuccess());
        // With dialogs off, no dialog is ever created.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancellingDialogCancelsRequest() throws Exception {
        HttpApp httpApp = new HttpApp(app);
        HttpResult[] result = startAppRequest(httpApp, base + "/slow");
        // Cancelling the dialog, as the back key would, cancels the request too, and a cancel is
        // not toasted.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(HttpResult.HttpError.CANCEL, ((HttpResult) await(result)).getHttpError());
        assertNull(ShadowToast.getLatestToast());
    }
}
