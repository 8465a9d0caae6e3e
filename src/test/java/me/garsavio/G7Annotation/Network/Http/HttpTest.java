/*
 * Drives the HTTP client against a local echo server, checking what reaches the server and what
 * comes back to the callback. Each test sends requests through the client singleton, and a
 * Recorder logs callback order, progress values and whether each callback ran on the main looper.
 * Callbacks are posted to the main looper, so await polls while idling it. The server records
 * headers in seen, and /slow blocks on gate. stopServer releases the gate and resets the singleton
 * and pool settings so no state carries into the next test.
 */
package me.garsavio.G7Annotation.Network.Http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import me.garsavio.G7Annotation.Network.Http.HttpRequest.G7HttpRequest;
import me.garsavio.G7Annotation.Network.Http.HttpRequest.G7HttpRequestCallback;
import me.garsavio.G7Annotation.Network.Http.HttpRequest.G7HttpResponse;

/** G7HttpClient against a server the test runs on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private HttpServer server;
    private String base;
    /**
     * Holds every /slow request until counted down, either by a test or by stopServer, so a
     * blocked handler thread cannot stall server shutdown.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Synchronized because the server's handler threads append while the test thread reads and
     * clears it. Each request adds two entries, agent first and then cookie.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Logs callbacks in arrival order. A callback that runs off the main looper is written with a
     * marker, so an exact-list assertion fails.
     */
    static class Recorder implements G7HttpRequestCallback {
        final List<String> events = new ArrayList<String>();
        final List<String> progress = new ArrayList<String>();
        G7HttpResponse response;

        public void onRequestStart() {
            events.add("start");
        }

        public void onRequestProgress(Integer... values) {
            // A progress call that comes after the response, or off the main thread, is tagged, so
            // the pattern check in the big-body test rejects it.
            boolean inTime = Looper.myLooper() == Looper.getMainLooper() && response == null;
            progress.add((inTime ? "" : "off main or late ") + values[0] + "/" + values[1]);
        }

        public void onRequestReturn(G7HttpResponse response) {
            events.add(Looper.myLooper() == Looper.getMainLooper() ? "return" : "return off main");
            this.response = response;
        }

        public void onRequestCancelled(G7HttpResponse response) {
            events.add("cancelled");
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port. The real port is read back into base after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // read returns -1 at the end of the body, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                // getFirst yields null when the header is absent, which is recorded as "cookie
                // null".
                seen.add("agent " + exchange.getRequestHeaders().getFirst("User-Agent"));
                seen.add("cookie " + exchange.getRequestHeaders().getFirst("Cookie"));
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/login")) {
                    exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
                } else if (path.equals("/slow")) {
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                    }
                }
                // The reply echoes method, raw query and body, separated by spaces. A POST without
                // a query shows "null", and a GET with an empty body ends in a trailing space.
                byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                        + body.toString("UTF-8")).getBytes("UTF-8");
                if (path.equals("/big")) {
                    // Replaces the echo with 300000 zero bytes, enough for the client to read it
                    // in more than one piece.
                    reply = new byte[300000];
                }
                // Declares the fixed length up front, and the progress reports carry it as their
                // total.
                exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        // A cached pool gives each request its own thread, so a blocked /slow request does not
        // hold back later requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        gate.countDown();
        server.stop(0);
        // Clears the cached instance by reflection so the next getInstance builds a fresh client
        // with the settings below.
        ReflectionHelpers.setStaticField(G7HttpClient.class, "sHttpClient", null);
        // The pool settings are static and survive between tests. The cancel test lowers them, so
        // they are put back here.
        G7HttpClient.setPriorityLevel(3);
        G7HttpClient.setCorePoolSize(2);
        G7HttpClient.setMaxPoolSize(2);
    }

    private static G7HttpClient client() {
        return G7HttpClient.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls up to 1000 times at 10 ms, about ten seconds, and idles the main looper on each pass
     * so posted callbacks run. On timeout it returns quietly, and the caller's assertions report
     * the failure.
     */
    private static void await(Recorder recorder, String event) throws InterruptedException {
        for (int i = 0; i < 1000 && !recorder.events.contains(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Recorder send(G7HttpRequest request) throws InterruptedException {
        Recorder recorder = new Recorder();
        client().sendRequest(request, recorder);
        await(recorder, "return");
        return recorder;
    }

    @Test
    public void getAndPostReturnStatusAndBodyOnTheMainLooper() throws Exception {
        client().setUserAgent("HealthTool/1.0");
        Recorder get = send(new G7HttpRequest(base + "/echo", G7HttpMethod.GET, "q", "心率 72"));
        assertEquals("[start, return]", get.events.toString());
        assertEquals(200, get.response.getStatusCode());
        // The value comes back UTF-8 percent-encoded with its space as "+". The body is empty,
        // hence the trailing space.
        assertEquals("GET q=%E5%BF%83%E7%8E%87+72 ", get.response.getContent());
        assertTrue(seen.contains("agent HealthTool/1.0"));

        Recorder post = send(new G7HttpRequest(base + "/missing", G7HttpMethod.POST, "a", "1", "b", "x y"));
        // A 404 still arrives through onRequestReturn with its status and body, not as a failure.
        assertEquals(404, post.response.getStatusCode());
        // POST parameters travel as a form-encoded body, so the raw query is null.
        assertEquals("POST null a=1&b=x+y", post.response.getContent());

        // An empty key store loaded from null is enough to check that setSSLKeyStore installs a
        // new default socket factory for HttpsURLConnection.
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        Object before = HttpsURLConnection.getDefaultSSLSocketFactory();
        client().setSSLKeyStore(trust);
        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void aBodyReadInPiecesReportsProgressBeforeItReturns() throws Exception {
        Recorder big = send(new G7HttpRequest(base + "/big", G7HttpMethod.GET));
        assertEquals(300000, big.response.getContent().length());
        // More than one report shows the body was read in pieces. Any entry tagged by Recorder
        // would fail the pattern below.
        assertTrue(big.progress.toString(), big.progress.size() > 1);
        for (String values : big.progress) {
            assertTrue(values, values.matches("\\d+/300000"));
        }
        assertEquals("300000/300000", big.progress.get(big.progress.size() - 1));
    }

    /**
     * Logs in to get the session cookie, then checks that it comes back on the next request. seen
     * is cleared in between, so index 1 is that request's cookie entry, after its agent entry.
     */
    private void cookieGoesBack() throws InterruptedException {
        send(new G7HttpRequest(base + "/login", G7HttpMethod.GET));
        seen.clear();
        send(new G7HttpRequest(base + "/echo", G7HttpMethod.GET));
        assertEquals("cookie session=abc", seen.get(1));
    }

    @Test
    public void aCookieGoesBackOnBothCookieBranches() throws Exception {
        cookieGoesBack();

        // Drops the instance and builds a new one while SDK_INT reads 8, then restores SDK_INT
        // before any request. Only construction sees the older platform level.
        ReflectionHelpers.setStaticField(G7HttpClient.class, "sHttpClient", null);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 8);
        client();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        cookieGoesBack();
    }

    @Test
    public void cancellingAWaitingRequestBringsOnlyCancelled() throws Exception {
        // With one worker thread, the /slow request occupies it and the second request waits in
        // the queue, where it is cancelled.
        G7HttpClient.setPriorityLevel(1);
        G7HttpClient.setCorePoolSize(1);
        G7HttpClient.setMaxPoolSize(1);
        Recorder slow = new Recorder();
        client().sendRequest(new G7HttpRequest(base + "/slow", G7HttpMethod.GET), slow);
        Recorder waiting = new Recorder();
        int id = client().sendRequest(new G7HttpRequest(base + "/echo", G7HttpMethod.GET), waiting);
        client().cancelTask(id);
        await(waiting, "cancelled");
        // Releasing the gate lets the slow request finish. The sleep and final idle give any late
        // return for the cancelled request a chance to show up.
        gate.countDown();
        await(slow, "return");
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start, cancelled]", waiting.events.toString());
        assertEquals("[start, return]", slow.events.toString());
    }

    @Test
    public void aFailedConnectionReturnsItsException() throws Exception {
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        Recorder failed = send(new G7HttpRequest("http://127.0.0.1:" + port + "/", G7HttpMethod.GET));
        assertEquals("[start, return]", failed.events.toString());
        // The failure still comes through onRequestReturn, with the exception set on the response.
        assertNotNull(failed.response.getException());
    }
}
