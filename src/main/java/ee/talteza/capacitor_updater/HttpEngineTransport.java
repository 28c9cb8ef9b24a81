/*
 * Adapts the platform HttpEngine to Http3.Transport: execute builds a UrlRequest, copies verb,
 * body and headers through HttpEngineMirror, starts it, blocks for the response headers and
 * returns an OkHttp Response whose body streams from the engine. Engine callbacks run on one
 * daemon thread and push events onto a per-request queue, while the calling thread polls that
 * queue in short slices, checking OkHttp cancellation, its deadline and a stall watchdog fed by
 * the transport-wide Liveness. Calls must go start, then awaitResponse, then body reads. Engine
 * failures are translated into java.net IOException subtypes.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.net.http.HttpEngine;
import android.net.http.HttpException;
import android.net.http.NetworkException;
import android.net.http.UrlRequest;
import android.net.http.UrlResponseInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Okio;

/**
 * {@link Http3.Transport} backed by the platform's {@code HttpEngine} ({@code android.net.http}).
 */
final class HttpEngineTransport implements Http3.Transport {

    /**
     * Directory under the no-backup files dir handed to {@code HttpEngine.Builder.setStoragePath}.
     */
    static final String STORAGE_DIR = "capgo_httpengine";

    /** Ceiling on a single response-header wait. */
    static final long MAX_HEADER_WAIT_MS = 600_000L;

    /**
     * Capacity of the direct buffer each BodyStream allocates, so one engine read delivers at most
     * 32 KiB.
     */
    private static final int READ_BUFFER_BYTES = 32 * 1024;

    /**
     * How often a blocked wait re-checks cancellation and the stall watchdog.
     */
    private static final long POLL_MS = 50L;

    /**
     * 1L << 20 is 1,048,576 bytes, the size cap handed to the engine's disk cache.
     */
    private static final long STORAGE_BYTES = 1L << 20;

    /**
     * Daemon, so the single callback thread never by itself keeps the JVM from exiting.
     */
    private static Thread newDaemonThread(Runnable r) {
        Thread t = new Thread(r, "capgo-httpengine");
        t.setDaemon(true);
        return t;
    }

    private final HttpEngine engine;
    /**
     * A single thread, so callbacks for every request of this transport run one at a time and in
     * order.
     */
    private final Executor callbackExecutor;

    /** Shared by every calling thread of one engine; one per transport, not per call. */
    private final Liveness liveness = new Liveness();

    /**
     * Private; instances come only from create, which builds the engine and executor together.
     */
    private HttpEngineTransport(HttpEngine engine, Executor callbackExecutor) {
        this.engine = engine;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Builds the engine with its private storage directory.
     *
     * @throws IllegalStateException when the storage directory cannot be created
     */
    public static Http3.Transport create(Context context, Logger log) {
        File storage = new File(context.getNoBackupFilesDir(), STORAGE_DIR);
        // Checking isDirectory first lets an existing directory pass; only a failed mkdirs throws,
        // and it does so before any engine is built.
        if (!storage.isDirectory() && !storage.mkdirs()) {
            throw new IllegalStateException("cannot create " + storage.getAbsolutePath());
        }
        // HTTP/2 and QUIC are enabled, and the disk cache mode excludes HTTP responses, so the 1
        // MiB storage never serves responses from cache.
        HttpEngine engine = new HttpEngine.Builder(context)
            .setStoragePath(storage.getAbsolutePath())
            .setEnableHttp2(true)
            .setEnableQuic(true)
            .setEnableHttpCache(HttpEngine.Builder.HTTP_CACHE_DISK_NO_HTTP, STORAGE_BYTES)
            .build();
        return new HttpEngineTransport(engine, Executors.newSingleThreadExecutor(HttpEngineTransport::newDaemonThread));
    }

    /**
     * Budget for the response-header wait: connect plus read timeout, capped at
     * {@link #MAX_HEADER_WAIT_MS}; 0 (unbounded) unless both are positive.
     */
    public static long headerWaitBudgetMs(int connectTimeoutMs, int readTimeoutMs) {
        // Worked cases: connect 10000 and read 30000 give 40000; 500000 and 200000 give 700000,
        // capped to 600000; either being 0 gives 0, an unbounded wait. The long cast keeps two
        // large ints from overflowing.
        if (connectTimeoutMs > 0 && readTimeoutMs > 0) {
            return Math.min(MAX_HEADER_WAIT_MS, (long) connectTimeoutMs + readTimeoutMs);
        }
        return 0L;
    }

    @Override
    public Response execute(Request request, int connectTimeoutMs, int readTimeoutMs, Call call) throws IOException {
        // One EngineCall per request, sharing this transport's Liveness, with a 500 ms stall
        // window; it is also the callback registered on the next line.
        final EngineCall engineCall = new EngineCall(request.url().toString(), call, liveness, 500L);
        UrlRequest.Builder builder = engine.newUrlRequestBuilder(request.url().toString(), callbackExecutor, engineCall);
        HttpEngineMirror.applyVerbAndBody(builder, request);
        Headers headers = request.headers();
        // Headers are copied by index, so repeated names such as several Cookie lines each reach
        // the engine.
        for (int i = 0; i < headers.size(); i++) {
            HttpEngineMirror.addHeader(builder, headers.name(i), headers.value(i));
        }
        // start stores the UrlRequest before starting it, so a cancel from a timeout or watchdog
        // can always reach it.
        engineCall.start(builder.build());

        // Blocks the caller; it throws a timeout, stall, cancel, interrupt or translated engine
        // failure instead of returning partial info.
        final UrlResponseInfo info = engineCall.awaitResponse(headerWaitBudgetMs(connectTimeoutMs, readTimeoutMs));
        Http3.logProtocol("HttpEngine", info.getNegotiatedProtocol(), request.url(), info.getHttpStatusCode());

        Headers responseHeaders = Http3.responseHeaders(info.getHeaders().getAsList());
        String contentType = responseHeaders.get("Content-Type");
        String contentLengthText = responseHeaders.get("Content-Length");
        // Stays -1, meaning unknown length to ResponseBody, when the header is missing or
        // unparsable: " 1024 " parses to 1024 after trim, while "abc" stays -1.
        long contentLength = -1L;
        if (contentLengthText != null) {
            try {
                contentLength = Long.parseLong(contentLengthText.trim());
            } catch (NumberFormatException ignored) {}
        }
        String statusText = info.getHttpStatusText();
        String finalUrlText = info.getUrl();
        // If the engine ended on another URL, the response's request is rebuilt so it reports that
        // URL; an unparsable final URL keeps the original request.
        if (finalUrlText != null && !finalUrlText.equals(request.url().toString())) {
            // After redirects the response belongs to the final URL.
            HttpUrl rebuilt = HttpUrl.parse(finalUrlText);
            if (rebuilt != null) {
                request = request.newBuilder().url(rebuilt).build();
            }
        }
        // No body bytes are requested until the first read on this stream; readTimeoutMs bounds
        // each single wait, not the whole download.
        InputStream bodyStream = engineCall.bodyStream(readTimeoutMs);
        MediaType mediaType = contentType != null ? MediaType.parse(contentType) : null;

        // A null status text becomes "", because OkHttp's builder rejects a null message.
        return new Response.Builder()
            .request(request)
            .protocol(Http3.protocolFor(info.getNegotiatedProtocol()))
            .message(statusText != null ? statusText : "")
            .code(info.getHttpStatusCode())
            .headers(responseHeaders)
            .body(ResponseBody.create(mediaType, contentLength, Okio.buffer(Okio.source(bodyStream))))
            .build();
    }

    /**
     * The last byte movement observed on any request of this transport. Written from the engine's
     * callback thread and read from every calling thread.
     */
    public static final class Liveness {

        /** Nanoseconds of the latest movement, 0 until the first. */
        private final AtomicLong lastNanos = new AtomicLong();

        /**
         * Kept apart from lastNanos because nanoTime values can be zero or negative, so no number
         * can mark "never"; mark writes lastNanos before this volatile flag, so a reader that sees
         * true also sees a real timestamp.
         */
        private volatile boolean seen;

        /** Records one movement at the current time. Safe from any thread. */
        public void mark() {
            lastNanos.set(System.nanoTime());
            seen = true;
        }

        public long lastNanos() {
            return lastNanos.get();
        }

        /** True once any movement has been recorded. */
        public boolean seen() {
            return seen;
        }
    }

    // -- UrlRequest.Callback -> pull-based InputStream bridge -----------------------------------

    /**
     * Engine callback driver: callbacks queue their events, and the calling thread blocks on that
     * queue in {@link #awaitResponse} and {@link BodyStream#read}.
     */
    public static final class EngineCall implements UrlRequest.Callback {

        /**
         * Identity-compared marker for onSucceeded, since success carries no data.
         */
        private static final Object SUCCEEDED = new Object();

        /**
         * Unbounded, so callbacks never block when they offer an event.
         */
        private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        private final String url;
        /**
         * Null until start; volatile because the calling thread's cancel reads what start stored.
         */
        private volatile UrlRequest request;
        private final Call call;
        private final Liveness liveness;

        public EngineCall(String url, Call call) {
            this(url, call, new Liveness(), 500L);
        }

        public EngineCall(String url, Call call, Liveness liveness, long stallMs) {
            this.url = url;
            // Starts at the requested URL so the first redirect is judged against it.
            currentUrl = url;
            this.call = call;
            this.liveness = liveness;
            stallNanos = TimeUnit.MILLISECONDS.toNanos(stallMs);
        }

        /**
         * Bridges the pull-based {@code java.io} consumer onto the push-based callback API.
         */
        public final class BodyStream extends InputStream {

            private final int readTimeoutMs;
            /**
             * One buffer is reused for every read; the engine writes into it between position and
             * limit.
             */
            private final ByteBuffer buffer = ByteBuffer.allocateDirect(READ_BUFFER_BYTES);
            private boolean done;
            private boolean closed;

            public BodyStream(int readTimeoutMs) {
                this.readTimeoutMs = readTimeoutMs;
                // Limit 0 makes the buffer start empty, so the first read issues a request.read.
                buffer.limit(0);
            }

            @Override
            public int available() {
                // Counts only bytes already delivered and never blocks.
                return buffer.remaining();
            }

            @Override
            public void close() {
                // Idempotent; closing before end of body cancels the request so the engine stops
                // downloading, while closing after success or failure does nothing more.
                if (closed) return;
                closed = true;
                if (!done) cancel();
            }

            @Override
            public int read() throws IOException {
                // Delegates to the bulk read; masking maps a signed byte to 0..255 (byte -1
                // becomes 255), keeping it apart from the -1 end marker.
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n == -1 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] dest, int off, int len) throws IOException {
                if (closed) throw new IOException("closed");
                if (len == 0) return 0;
                // Loops until bytes are available or the body ends, so a ReadDone carrying zero
                // bytes just issues another read.
                while (!buffer.hasRemaining()) {
                    if (done) return -1;
                    // The engine fills the buffer; it is flipped here once ReadDone arrives.
                    buffer.clear();
                    // A read is issued only when the buffer is drained, so at most one engine read
                    // is outstanding at a time.
                    request.read(buffer);
                    // Body phase: the watchdog here applies only while Http3.isSuspended reports
                    // the app suspended.
                    Object event = next(readTimeoutMs, false);
                    if (event instanceof ReadDone) {
                        buffer.flip();
                    } else if (event == SUCCEEDED) {
                        done = true;
                        buffer.limit(0);
                    } else if (event instanceof Failed) {
                        done = true;
                        buffer.limit(0);
                        throw ((Failed) event).error;
                    } else {
                        done = true;
                        buffer.limit(0);
                        cancel();
                        throw new SocketTimeoutException("HttpEngine read timeout");
                    }
                }
                // Copies at most len bytes; the rest stays in the buffer for the next call.
                int n = Math.min(len, buffer.remaining());
                buffer.get(dest, off, n);
                return n;
            }
        }

        /**
         * Queue event carrying the response info from onResponseStarted.
         */
        public static final class Started {

            final UrlResponseInfo info;

            public Started(UrlResponseInfo info) {
                this.info = info;
            }
        }

        /**
         * Queue event from onReadCompleted; the reader flips its own buffer field instead of this
         * reference.
         */
        public static final class ReadDone {

            final ByteBuffer buffer;

            public ReadDone(ByteBuffer buffer) {
                this.buffer = buffer;
            }
        }

        /**
         * Queue event carrying an already translated failure or cancellation error.
         */
        public static final class Failed {

            final IOException error;

            public Failed(IOException error) {
                this.error = error;
            }
        }

        /** Set from {@link #onRedirectReceived} when a redirect is refused; reported by {@link #onCanceled}. */
        private volatile IOException redirectError;

        /**
         * Tracks the latest hop so each redirect is judged from the URL it came from.
         */
        private volatile String currentUrl;

        /** How long a wait may go without movement before it is treated as stalled. */
        private final long stallNanos;

        /**
         * Must run before awaitResponse; a cancel before this point finds no request and does
         * nothing.
         */
        public void start(UrlRequest request) {
            this.request = request;
            request.start();
        }

        /**
         * @throws SocketTimeoutException when no response headers arrive within the budget
         */
        public UrlResponseInfo awaitResponse(long budgetMs) throws IOException {
            // Header phase. Any first event other than Started or Failed, or a null from an
            // exhausted budget, ends in cancel and a timeout.
            Object event = next(budgetMs, true);
            if (event instanceof Started) return ((Started) event).info;
            if (event instanceof Failed) throw ((Failed) event).error;
            cancel();
            throw new SocketTimeoutException("HttpEngine timeout waiting for response headers from " + url);
        }

        public InputStream bodyStream(int readTimeoutMs) {
            return new BodyStream(readTimeoutMs);
        }

        /**
         * Waits for the next engine event in {@link #POLL_MS} slices, re-checking cancellation and
         * the stall watchdog on every wakeup. Returns {@code null} once the budget runs out.
         */
        private Object next(long budgetMs, boolean headerPhase) throws IOException {
            // Worked trace with a 500 ms stall window: a header wait starting at t=1000 ms with
            // the last movement at t=800 is watched, and with no further movement it throws at
            // t=1500; a last movement at t=400 is too old, so that wait runs to its budget.
            long start = System.nanoTime();
            // A budget of 0 or less has no deadline.
            long deadline = budgetMs > 0 ? start + TimeUnit.MILLISECONDS.toNanos(budgetMs) : Long.MAX_VALUE;
            try {
                while (true) {
                    // Checked on every slice, so cancelling the OkHttp Call takes effect within
                    // about one poll interval.
                    if (call != null && call.isCanceled()) {
                        cancel();
                        throw new IOException("Canceled");
                    }
                    long now = System.nanoTime();
                    boolean established = liveness.seen();
                    // Before any movement on the transport, the start of this wait stands in as
                    // the last movement.
                    long last = established ? liveness.lastNanos() : start;
                    // Header phase: only a wait whose engine moved recently is watched.
                    // Body phase: watched while the app is suspended.
                    boolean stalled = headerPhase
                        ? established && last - (start - stallNanos) >= 0
                        : Http3.isSuspended(now);
                    // Overflow-safe max of the last movement and the start of this wait.
                    long mark = last - start >= 0 ? last : start;
                    // The stall is measured from the later of the last movement and this wait's
                    // start, so movement from before the wait never counts as stall time.
                    if (stalled && now - mark >= stallNanos) {
                        cancel();
                        throw new Http3.EngineStalledException(
                            "HttpEngine made no progress for " +
                                TimeUnit.NANOSECONDS.toMillis(now - mark) +
                                " ms on " +
                                url
                        );
                    }
                    // Unbounded waits always report POLL_MS remaining, so they never return null;
                    // bounded waits poll for min(POLL_MS, remaining).
                    long remaining = budgetMs > 0 ? TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()) : POLL_MS;
                    if (remaining <= 0) return null;
                    Object event = events.poll(Math.min(POLL_MS, remaining), TimeUnit.MILLISECONDS);
                    if (event != null) return event;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that poll cleared before converting it to
                // InterruptedIOException.
                Thread.currentThread().interrupt();
                cancel();
                throw new InterruptedIOException("interrupted");
            }
        }

        /**
         * Follows a redirect unless {@link Http3#redirectError} refuses it.
         */
        @Override
        public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) {
            // A redirect counts as movement even when it is refused.
            liveness.mark();
            IOException refusal = Http3.redirectError(currentUrl, newLocationUrl);
            if (refusal != null) {
                // Refused by cancelling; onCanceled reports the stored error.
                redirectError = refusal;
                // The refusal goes through cancel, so the calling thread learns of it from the
                // Failed event that onCanceled queues.
                request.cancel();
                return;
            }
            // Updated only after the redirect is accepted.
            currentUrl = newLocationUrl;
            request.followRedirect();
        }

        @Override
        public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
            liveness.mark();
            events.offer(new Started(info));
        }

        @Override
        public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) {
            liveness.mark();
            // The buffer passed here is the one handed to request.read.
            events.offer(new ReadDone(byteBuffer));
        }

        @Override
        public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
            liveness.mark();
            events.offer(SUCCEEDED);
        }

        @Override
        public void onFailed(UrlRequest request, UrlResponseInfo info, HttpException e) {
            liveness.mark();
            events.offer(new Failed(translate(e)));
        }

        /** A refused redirect is reported as its redirect error. */
        @Override
        public void onCanceled(UrlRequest request, UrlResponseInfo info) {
            // Unlike the other callbacks this one does not mark Liveness. It also runs after
            // cancels from timeouts and close, when the queued event may never be read.
            IOException refusal = redirectError;
            events.offer(new Failed(refusal != null ? refusal : new IOException("Canceled")));
        }

        public void cancel() {
            UrlRequest r = request;
            // Skipping finished requests keeps cancel harmless after success, failure or an
            // earlier cancel.
            if (r != null && !r.isDone()) {
                r.cancel();
            }
        }
    }

    // -- Exception translation ------------------------------------------------------------------

    /**
     * Maps engine errors onto {@link IOException} subtypes by their network error code.
     */
    public static IOException translate(HttpException e) {
        // Errors without a network error code keep the engine message and the original exception
        // as cause.
        if (!(e instanceof NetworkException)) {
            return new IOException("HttpEngine request failed: " + e.getMessage(), e);
        }
        return networkError(((NetworkException) e).getErrorCode(), e.getMessage(), e);
    }

    /**
     * Grouping: 1 gives UnknownHostException; 2, 3, 5, 8, 9 and 10 give SocketException; 4 and 6
     * give SocketTimeoutException; 7 gives ConnectException; any other code a plain IOException.
     */
    public static IOException networkError(int errorCode, String message, Throwable cause) {
        String text = "HttpEngine request failed: " + message;
        IOException error;
        // Cases are NetworkException error codes.
        switch (errorCode) {
            case 1:
                error = new UnknownHostException(text);
                break;
            case 2:
            case 3:
            case 5:
            case 8:
            case 9:
            case 10:
                error = new SocketException(text);
                break;
            case 4:
            case 6:
                error = new SocketTimeoutException(text);
                break;
            case 7:
                error = new ConnectException(text);
                break;
            default:
                // Returns early because this exception already has its cause from the constructor,
                // and calling initCause a second time would throw IllegalStateException.
                return new IOException(text, cause);
        }
        // The java.net subtypes are built with text only, so the cause is attached here; a null
        // cause is skipped.
        if (cause != null) {
            error.initCause(cause);
        }
        return error;
    }

}
