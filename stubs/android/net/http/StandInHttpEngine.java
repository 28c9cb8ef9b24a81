/*
 * Stand-in, for tests and the example only: the platform's HttpEngine, whose native library
 * Robolectric does not have. It does real HTTP through a plain OkHttpClient with redirects off,
 * blocking work on daemon threads, and reports through UrlRequest.Callback on the executor it is
 * handed, as the platform engine does. Members nothing calls throw UnsupportedOperationException.
 */
package android.net.http;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

public final class StandInHttpEngine extends HttpEngine {

    private final OkHttpClient client = new OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build();

    @Override
    public UrlRequest.Builder newUrlRequestBuilder(String url, Executor executor, UrlRequest.Callback callback) {
        return new Builder(url, executor, callback);
    }

    @Override
    public void shutdown() {
        throw new UnsupportedOperationException();
    }

    @Override
    public URLConnection openConnection(URL url) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URLStreamHandlerFactory createUrlStreamHandlerFactory() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BidirectionalStream.Builder newBidirectionalStreamBuilder(String url, Executor executor, BidirectionalStream.Callback callback) {
        throw new UnsupportedOperationException();
    }

    private static void runDaemon(Runnable work) {
        Thread thread = new Thread(work, "stand-in-httpengine");
        thread.setDaemon(true);
        thread.start();
    }

    private final class Builder extends UrlRequest.Builder {

        private final Request request;

        Builder(String url, Executor executor, UrlRequest.Callback callback) {
            request = new Request(url, executor, callback);
        }

        @Override
        public UrlRequest.Builder setHttpMethod(String method) {
            request.method = method;
            return this;
        }

        @Override
        public UrlRequest.Builder addHeader(String name, String value) {
            request.headers.add(name, value);
            return this;
        }

        @Override
        public UrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            request.upload = provider;
            request.uploadExecutor = executor;
            return this;
        }

        @Override
        public UrlRequest.Builder setDirectExecutorAllowed(boolean allowed) {
            // The flag is ignored here, whereas the platform engine can throw
            // InlineExecutionProhibitedException when a callback or upload executor runs inline
            // without it being set.
            return this;
        }

        @Override
        public UrlRequest.Builder setCacheDisabled(boolean disabled) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder setPriority(int priority) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder bindToNetwork(android.net.Network network) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder setTrafficStatsTag(int tag) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest.Builder setTrafficStatsUid(int uid) {
            throw new UnsupportedOperationException();
        }

        @Override
        public UrlRequest build() {
            return request;
        }
    }

    /** A callback step; the platform reports an exception thrown by one as a failure. */
    private interface Step {
        void run() throws Exception;
    }

    private final class Request extends UrlRequest {

        private final Executor executor;
        private final UrlRequest.Callback callback;
        private final List<String> chain = new ArrayList<>();
        private final AtomicBoolean done = new AtomicBoolean();
        private final Headers.Builder headers = new Headers.Builder();
        private String url;
        private String method = "GET";
        private UploadDataProvider upload;
        private Executor uploadExecutor;
        private byte[] body;
        private volatile Call call;
        private Response response;
        private Info info;

        Request(String url, Executor executor, UrlRequest.Callback callback) {
            this.url = url;
            this.executor = executor;
            this.callback = callback;
        }

        @Override
        public void start() {
            runDaemon(this::fetch);
        }

        @Override
        public void followRedirect() {
            runDaemon(this::fetch);
        }

        /** Fetches the current URL: a 3xx with Location reports a redirect, else the response starts. */
        private void fetch() {
            try {
                // The whole upload is pulled into memory once and resent from that copy on later
                // hops; when a body must be sent again, the platform engine streams from the
                // provider and calls its rewind, which this stub never does.
                if (upload != null && body == null) body = pullUpload();
                call = client.newCall(new okhttp3.Request.Builder()
                    .url(url)
                    .headers(headers.build())
                    .method(method, body == null ? null : RequestBody.create(body, null))
                    .build());
                if (done.get()) call.cancel();
                Response fetched = call.execute();
                chain.add(url);
                info = new Info(fetched, new ArrayList<>(chain));
                String location = fetched.header("Location");
                if (fetched.isRedirect() && location != null) {
                    fetched.close();
                    HttpUrl target = fetched.request().url().resolve(location);
                    String next = target != null ? target.toString() : location;
                    int code = fetched.code();
                    if (code == 303 || ((code == 301 || code == 302) && method.equals("POST"))) {
                        method = "GET";
                        body = null;
                        headers.removeAll("Content-Type");
                    }
                    url = next;
                    post(false, () -> callback.onRedirectReceived(this, info, next));
                } else {
                    response = fetched;
                    post(false, () -> callback.onResponseStarted(this, info));
                }
            } catch (Exception e) {
                fail(e);
            }
        }

        /** Reads the whole upload through its provider, each slice on the provider's executor. */
        private byte[] pullUpload() throws Exception {
            long length = upload.getLength();
            Buffer bytes = new Buffer();
            ByteBuffer slice = ByteBuffer.allocate(8192);
            while (bytes.size() < length) {
                CompletableFuture<Boolean> read = new CompletableFuture<>();
                slice.clear();
                uploadExecutor.execute(() -> {
                    try {
                        upload.read(new Sink(read), slice);
                    } catch (IOException e) {
                        read.completeExceptionally(e);
                    }
                });
                read.get();
                slice.flip();
                bytes.write(slice);
            }
            return bytes.readByteArray();
        }

        @Override
        public void read(ByteBuffer buffer) {
            runDaemon(() -> {
                try {
                    int n = response.body().source().read(buffer);
                    if (n < 0) {
                        response.close();
                        post(true, () -> callback.onSucceeded(this, info));
                    } else {
                        info.received += n;
                        post(false, () -> callback.onReadCompleted(this, info, buffer));
                    }
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public void cancel() {
            Call current = call;
            if (current != null) current.cancel();
            post(true, () -> callback.onCanceled(this, info));
        }

        @Override
        public boolean isDone() {
            return done.get();
        }

        private void fail(Exception e) {
            // Only three exception types get their own code here and everything else is
            // ERROR_OTHER, including exceptions thrown by a callback step; the platform engine
            // reports a throwing callback as a CallbackException rather than a NetworkException.
            int code = NetworkException.ERROR_OTHER;
            if (e instanceof UnknownHostException) code = NetworkException.ERROR_HOSTNAME_NOT_RESOLVED;
            else if (e instanceof SocketTimeoutException) code = NetworkException.ERROR_CONNECTION_TIMED_OUT;
            else if (e instanceof ConnectException) code = NetworkException.ERROR_CONNECTION_REFUSED;
            Failure failure = new Failure(code, e);
            post(true, () -> callback.onFailed(this, info, failure));
        }

        /**
         * Runs a callback step on the request's executor. A last step (success, failure, cancel)
         * is posted once and only while the request is not done; any other is dropped once it is.
         */
        private void post(boolean last, Step step) {
            if (last && !done.compareAndSet(false, true)) return;
            executor.execute(() -> {
                if (!last && done.get()) return;
                try {
                    step.run();
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public String getHttpMethod() {
            throw new UnsupportedOperationException();
        }

        @Override
        public HeaderBlock getHeaders() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCacheDisabled() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isDirectExecutorAllowed() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getPriority() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasTrafficStatsTag() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getTrafficStatsTag() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasTrafficStatsUid() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getTrafficStatsUid() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void getStatus(UrlRequest.StatusListener listener) {
            throw new UnsupportedOperationException();
        }
    }

    /** Completes one upload read. */
    private static final class Sink extends UploadDataSink {

        private final CompletableFuture<Boolean> read;

        Sink(CompletableFuture<Boolean> read) {
            this.read = read;
        }

        @Override
        public void onReadSucceeded(boolean finalChunk) {
            read.complete(finalChunk);
        }

        @Override
        public void onReadError(Exception e) {
            read.completeExceptionally(e);
        }

        @Override
        public void onRewindSucceeded() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void onRewindError(Exception e) {
            throw new UnsupportedOperationException();
        }
    }

    /** One hop's response: url, chain, status, headers, negotiated protocol and bytes received. */
    private static final class Info extends UrlResponseInfo {

        private final Response response;
        private final List<String> chain;
        private volatile long received;

        Info(Response response, List<String> chain) {
            this.response = response;
            this.chain = chain;
        }

        @Override
        public String getUrl() {
            return chain.get(chain.size() - 1);
        }

        @Override
        public List<String> getUrlChain() {
            return chain;
        }

        @Override
        public int getHttpStatusCode() {
            return response.code();
        }

        @Override
        public String getHttpStatusText() {
            return response.message();
        }

        @Override
        public HeaderBlock getHeaders() {
            final List<Map.Entry<String, String>> list = new ArrayList<>();
            Headers headers = response.headers();
            for (int i = 0; i < headers.size(); i++) {
                list.add(new AbstractMap.SimpleImmutableEntry<>(headers.name(i), headers.value(i)));
            }
            return new HeaderBlock() {
                @Override
                public List<Map.Entry<String, String>> getAsList() {
                    return list;
                }

                @Override
                public Map<String, List<String>> getAsMap() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public boolean wasCached() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getNegotiatedProtocol() {
            return response.protocol().toString();
        }

        @Override
        public long getReceivedByteCount() {
            return received;
        }
    }

    /** The engine's failure, with its NetworkException error code. */
    private static final class Failure extends NetworkException {

        private final int code;

        Failure(int code, Exception cause) {
            super(cause.toString(), cause);
            this.code = code;
        }

        @Override
        public int getErrorCode() {
            return code;
        }

        @Override
        public boolean isImmediatelyRetryable() {
            throw new UnsupportedOperationException();
        }
    }
}
