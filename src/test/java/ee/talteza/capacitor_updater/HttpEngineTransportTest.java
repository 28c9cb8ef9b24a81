/*
 * Drives the transport end to end through an OkHttp client built by Http3.install, under
 * Robolectric, against a MockWebServer or a raw ServerSocket on loopback. Most tests check only
 * what a caller sees through OkHttp: status, headers, body, redirects, timeouts, cancellation,
 * stall detection, error types and the fallback when the engine's storage cannot be made. The last
 * two tests call the transport's package-private helpers directly. The suspended flag is static,
 * so a test that sets it relies on stopServer to clear it.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.http.HttpException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HttpEngineTransportTest {

    /** Server delays are this long; every timed outcome must come well before it. */
    private static final long DELAY_MS = 3000;

    /**
     * The Robolectric application supplies getNoBackupFilesDir, where the engine's storage
     * directory is made.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port, and server.url then builds URLs on that port.
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    @After
    public void stopServer() throws IOException {
        // Cleared before shutdown because @After runs even after a failed assertion, so no later
        // test starts with the static flag still set.
        Http3.setSuspended(false);
        server.shutdown();
    }

    private OkHttpClient.Builder builder() {
        // Each call installs a fresh transport; a builder that comes back with no interceptor
        // means OkHttp's own stack is in use.
        return Http3.install(new OkHttpClient.Builder(), context, new Logger("test"));
    }

    private Request get(String path) {
        return new Request.Builder().url(server.url(path)).build();
    }

    /**
     * Elapsed time, used to show that a call ended well before the server's full delay.
     */
    private static long millisSince(long startNanos) {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }

    @Test
    public void fetchCarriesStatusHeadersAndBody() throws Exception {
        // Two X-Twice headers and a custom reason phrase check that repeated names and the status
        // text survive the engine's header list.
        server.enqueue(new MockResponse().setResponseCode(201).setStatus("HTTP/1.1 201 Made")
            .addHeader("X-Twice", "a").addHeader("X-Twice", "b")
            .addHeader("Content-Type", "text/plain").setBody("hello"));
        // Two Cookie headers go out on separate lines; the recorded request below must keep both,
        // in order.
        Request request = new Request.Builder().url(server.url("/f"))
            .addHeader("Cookie", "one=1").addHeader("Cookie", "two=2").build();
        try (Response response = builder().build().newCall(request).execute()) {
            assertEquals(201, response.code());
            assertEquals("Made", response.message());
            // The protocol is derived from the engine's negotiated text through protocolFor, and
            // MockWebServer speaks HTTP/1.1 here.
            assertEquals("http/1.1", response.protocol().toString());
            assertEquals(Arrays.asList("a", "b"), response.headers("X-Twice"));
            assertEquals("text/plain", response.body().contentType().toString());
            assertEquals(5, response.body().contentLength());
            assertEquals("hello", response.body().string());
        }
        assertEquals(Arrays.asList("one=1", "two=2"), server.takeRequest().getHeaders().values("Cookie"));
        // Install logs nothing when it succeeds, so the first line under the tag is logProtocol's
        // line for this call.
        assertTrue(ShadowLog.getLogsForTag("test").get(0).msg.contains("http/1.1"));
    }

    @Test
    public void unparsableContentLengthIsUnknown() throws Exception {
        // With no usable Content-Length the body can end only when the server closes the
        // connection, hence DISCONNECT_AT_END; the length must then read as unknown, -1, while all
        // the bytes still arrive.
        server.enqueue(new MockResponse().setBody("hello").setHeader("Content-Length", "abc")
            .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        try (Response response = builder().build().newCall(get("/")).execute()) {
            assertEquals(-1, response.body().contentLength());
            assertEquals("hello", response.body().string());
        }
    }

    @Test
    public void postSendsBodyAndContentType() throws Exception {
        server.enqueue(new MockResponse());
        Request request = new Request.Builder().url(server.url("/p"))
            .post(RequestBody.create("payload", MediaType.get("text/plain"))).build();
        builder().build().newCall(request).execute().close();
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("payload", recorded.getBody().readUtf8());
        // The request sets no Content-Type, so the body's type is copied in; OkHttp's String body
        // adds the charset, giving text/plain; charset=utf-8.
        assertEquals("text/plain; charset=utf-8", recorded.getHeader("Content-Type"));
    }

    @Test
    public void redirectsAreFollowedUnlessRefused() throws Exception {
        OkHttpClient client = builder().build();
        // A relative Location resolves against the request URL, so /from leads to /to on the same
        // server.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/to"));
        server.enqueue(new MockResponse().setBody("there"));
        try (Response response = client.newCall(get("/from")).execute()) {
            // The response's request is the last hop, which shows the redirect was followed rather
            // than handed back as a 302.
            assertEquals(server.url("/to"), response.request().url());
            assertEquals("there", response.body().string());
        }
        // HttpUrl.parse gives null for ftp, so Http3.redirectError refuses the hop and the call
        // throws ProtocolException.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "ftp://example.com/"));
        assertThrows(ProtocolException.class, () -> client.newCall(get("/from")).execute());
    }

    @Test
    public void slowHeadersAndSlowBodyTimeOut() throws Exception {
        // Both timeouts are 200 ms, far below the 3-second server delays, so a timeout that fires
        // cannot be mistaken for the server answering late.
        OkHttpClient client = builder().connectTimeout(200, TimeUnit.MILLISECONDS)
            .readTimeout(200, TimeUnit.MILLISECONDS).build();
        server.enqueue(new MockResponse().setHeadersDelay(DELAY_MS, TimeUnit.MILLISECONDS));
        long start = System.nanoTime();
        // Headers held back for 3 s must surface as SocketTimeoutException well before then.
        assertThrows(SocketTimeoutException.class, () -> client.newCall(get("/")).execute());
        assertTrue(millisSince(start) < DELAY_MS);

        server.enqueue(new MockResponse().setBody("late").setBodyDelay(DELAY_MS, TimeUnit.MILLISECONDS));
        try (Response response = client.newCall(get("/")).execute()) {
            // The clock restarts after the headers are in, so only the slow body read is timed.
            start = System.nanoTime();
            IOException e = assertThrows(SocketTimeoutException.class, () -> response.body().string());
            assertEquals("HttpEngine read timeout", e.getMessage());
            assertTrue(millisSince(start) < DELAY_MS);
        }
    }

    @Test
    public void cancelAndInterruptEndAWaitingCall() throws Exception {
        OkHttpClient client = builder().build();
        server.enqueue(new MockResponse().setHeadersDelay(DELAY_MS, TimeUnit.MILLISECONDS));
        Call call = client.newCall(get("/"));
        // Cancels from another thread after 200 ms, while execute is still blocked waiting for
        // headers.
        Executors.newSingleThreadScheduledExecutor().schedule(call::cancel, 200, TimeUnit.MILLISECONDS);
        long start = System.nanoTime();
        IOException canceled = assertThrows(IOException.class, call::execute);
        assertEquals("Canceled", canceled.getMessage());
        assertTrue(millisSince(start) < DELAY_MS);

        server.enqueue(new MockResponse().setHeadersDelay(DELAY_MS, TimeUnit.MILLISECONDS));
        Thread caller = Thread.currentThread();
        // Interrupting the calling thread must end its blocked wait with InterruptedIOException.
        Executors.newSingleThreadScheduledExecutor().schedule(caller::interrupt, 200, TimeUnit.MILLISECONDS);
        assertThrows(InterruptedIOException.class, () -> client.newCall(get("/")).execute());
        // Thread.interrupted both checks that the flag stayed set and clears it, so the runner
        // thread is not left interrupted for later tests.
        assertTrue(Thread.interrupted());
    }

    @Test
    public void closingTheBodyEarlyCancelsTheEngineRequest() throws Exception {
        // A raw socket serves a response that claims a million bytes but sends one, so the body
        // stays open until the client acts; a backlog of 1 is enough for the single connection.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<Boolean> closedByClient = Executors.newSingleThreadExecutor().submit(() -> {
                try (Socket socket = listener.accept()) {
                    socket.getOutputStream().write(
                        "HTTP/1.1 200 OK\r\nContent-Length: 1000000\r\n\r\nx".getBytes(StandardCharsets.US_ASCII));
                    // After writing, the server reads for up to 3 s: an end of stream means the
                    // client closed the connection (true), while a read timeout means it stayed
                    // open (false).
                    socket.setSoTimeout((int) DELAY_MS);
                    InputStream in = socket.getInputStream();
                    while (in.read(new byte[8192]) >= 0) {}
                } catch (SocketTimeoutException stillOpen) {
                    return false;
                } catch (SocketException reset) {
                    // A reset closes the connection as well as an end of stream.
                }
                return true;
            });
            Request request = new Request.Builder().url("http://127.0.0.1:" + listener.getLocalPort() + "/").build();
            Response response = builder().build().newCall(request).execute();
            assertEquals('x', response.body().byteStream().read());
            // Closing after one byte must cancel the engine request, which closes the connection
            // the server is reading.
            response.close();
            assertTrue(closedByClient.get());
        }
    }

    @Test
    public void stallWatchdogEndsQuietWaits() throws Exception {
        // OkHttp's default timeouts are 10 s, so the 3-second delays below can end early only
        // through the stall check, not through a timeout.
        OkHttpClient client = builder().build();
        server.enqueue(new MockResponse().setBody("moving"));
        client.newCall(get("/")).execute().body().string();
        server.enqueue(new MockResponse().setHeadersDelay(DELAY_MS, TimeUnit.MILLISECONDS));
        long start = System.nanoTime();
        // Headers delayed past the stall window must end the call with EngineStalledException
        // rather than a timeout.
        assertThrows(Http3.EngineStalledException.class, () -> client.newCall(get("/")).execute());
        assertTrue(millisSince(start) < DELAY_MS);

        server.enqueue(new MockResponse().setBody("late").setBodyDelay(DELAY_MS, TimeUnit.MILLISECONDS));
        try (Response response = client.newCall(get("/")).execute()) {
            // The flag is set only after the headers arrive, so it is the body read that must end
            // as a stall while the app is suspended.
            Http3.setSuspended(true);
            start = System.nanoTime();
            assertThrows(Http3.EngineStalledException.class, () -> response.body().string());
            assertTrue(millisSince(start) < DELAY_MS);
        }
    }

    @Test
    public void refusedAndUnknownHostsMapToJavaNet() throws Exception {
        int closedPort;
        // Binding to port 0 and closing at once leaves a port that nothing listens on, so a
        // connect there is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // A slow resolver still answers within this budget.
        OkHttpClient client = builder().readTimeout(60, TimeUnit.SECONDS).build();
        // A refused connect must arrive as java.net's ConnectException, and a name under .invalid,
        // which never resolves, as UnknownHostException.
        assertThrows(ConnectException.class,
            () -> client.newCall(new Request.Builder().url("http://127.0.0.1:" + closedPort + "/").build()).execute());
        assertThrows(UnknownHostException.class,
            () -> client.newCall(new Request.Builder().url("http://no-such-host.invalid/").build()).execute());
    }

    @Test
    public void storageThatCannotBeMadeKeepsOkHttpStack() throws Exception {
        // A plain file at the path of the storage directory makes that directory impossible to
        // create.
        assertTrue(new File(context.getNoBackupFilesDir(), HttpEngineTransport.STORAGE_DIR).createNewFile());
        assertThrows(IllegalStateException.class, () -> HttpEngineTransport.create(context, new Logger("test")));
        // Install falls back: it adds no interceptor, and its first log line is a warning.
        assertTrue(builder().interceptors().isEmpty());
        assertEquals(android.util.Log.WARN, ShadowLog.getLogsForTag("test").get(0).type);
    }

    @Test
    public void headerWaitBudgetSumsCapsAndUnbounds() {
        // A 10 s connect timeout plus a 30 s read timeout gives 40 s to wait for headers.
        assertEquals(40_000L, HttpEngineTransport.headerWaitBudgetMs(10_000, 30_000));
        // Two Integer.MAX_VALUE timeouts sum far past the cap, so the cap itself is returned.
        assertEquals(HttpEngineTransport.MAX_HEADER_WAIT_MS, HttpEngineTransport.headerWaitBudgetMs(Integer.MAX_VALUE, Integer.MAX_VALUE));
        // A zero timeout, which OkHttp treats as no limit, makes the whole budget 0, whichever of
        // the two sides is zero.
        assertEquals(0L, HttpEngineTransport.headerWaitBudgetMs(0, 30_000));
        assertEquals(0L, HttpEngineTransport.headerWaitBudgetMs(10_000, 0));
    }

    @Test
    public void engineErrorsTranslateByCodeKeepingTheCause() {
        Throwable cause = new Throwable("engine");
        // Each numeric engine error code pinned here maps to its java.net exception type; a code
        // that is not mapped, such as 11, gives a plain IOException.
        assertEquals(UnknownHostException.class, HttpEngineTransport.networkError(1, "m", cause).getClass());
        assertEquals(SocketException.class, HttpEngineTransport.networkError(5, "m", cause).getClass());
        assertEquals(SocketTimeoutException.class, HttpEngineTransport.networkError(4, "m", cause).getClass());
        assertEquals(ConnectException.class, HttpEngineTransport.networkError(7, "m", cause).getClass());
        IOException other = HttpEngineTransport.networkError(11, "m", cause);
        assertEquals(IOException.class, other.getClass());
        assertSame(cause, other.getCause());
        // The cause is kept on the mapped types as well, and a null cause stays null.
        assertSame(cause, HttpEngineTransport.networkError(7, "m", cause).getCause());
        assertNull(HttpEngineTransport.networkError(7, "m", null).getCause());

        // An HttpException that is not a NetworkException still becomes a plain IOException that
        // wraps it and keeps its message.
        HttpException plain = new HttpException("callback threw", null);
        IOException translated = HttpEngineTransport.translate(plain);
        assertEquals(IOException.class, translated.getClass());
        assertSame(plain, translated.getCause());
        assertTrue(translated.getMessage().contains("callback threw"));
    }
}
