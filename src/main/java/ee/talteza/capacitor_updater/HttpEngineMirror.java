/*
 * Copies an OkHttp request's verb, body and headers onto an HttpEngine UrlRequest.Builder. The
 * body is buffered once, so the engine can read it in slices and rewind it to the start.
 */
package ee.talteza.capacitor_updater;

import android.net.http.UploadDataProvider;
import android.net.http.UploadDataSink;
import android.net.http.UrlRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;

/** Mirrors OkHttp request parts onto the engine's request builder. */
final class HttpEngineMirror {

    private HttpEngineMirror() {}

    /**
     * Sets the method and, for a request with a body, an upload of its bytes. The body's content
     * type becomes a Content-Type header unless the request carries one, since the engine refuses
     * an upload without it.
     */
    static void applyVerbAndBody(UrlRequest.Builder builder, Request request) throws IOException {
        builder.setHttpMethod(request.method());
        RequestBody body = request.body();
        if (body == null) return;
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        final byte[] bytes = buffer.readByteArray();
        MediaType contentType = body.contentType();
        if (contentType != null && request.header("Content-Type") == null) {
            builder.addHeader("Content-Type", contentType.toString());
        }
        builder.setUploadDataProvider(new UploadDataProvider() {
            private int position;

            @Override
            public long getLength() {
                return bytes.length;
            }

            @Override
            public void read(UploadDataSink sink, ByteBuffer dest) {
                int n = Math.min(dest.remaining(), bytes.length - position);
                dest.put(bytes, position, n);
                position += n;
                sink.onReadSucceeded(false);
            }

            @Override
            public void rewind(UploadDataSink sink) {
                position = 0;
                sink.onRewindSucceeded();
            }
        }, Runnable::run);
        // The upload executor above runs inline, which the engine allows only when told.
        builder.setDirectExecutorAllowed(true);
    }

    static void addHeader(UrlRequest.Builder builder, String name, String value) {
        builder.addHeader(name, value);
    }
}
