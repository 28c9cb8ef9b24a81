/*
 * The updater's HTTP entry point: install routes an OkHttp client's calls through the platform
 * HttpEngine (HTTP/2 and QUIC) on API 34 and up, and the rules the transport shares live here:
 * redirect policy, header and protocol mapping, the app's suspended state and protocol logging.
 */
package ee.talteza.capacitor_updater;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/** Installs the HttpEngine transport into OkHttp and holds the rules it follows. */
final class Http3 {

    /** Set by install; logProtocol writes through it. */
    private static volatile Logger logger;

    /** Handed in by the app's pause and resume. */
    private static volatile boolean suspended;

    private Http3() {}

    /** Carries one OkHttp request to the network and back. */
    interface Transport {
        Response execute(Request request, int connectTimeoutMs, int readTimeoutMs, Call call) throws IOException;
    }

    /** Thrown when an engine request makes no progress within the stall window. */
    static final class EngineStalledException extends IOException {

        EngineStalledException(String message) {
            super(message);
        }
    }

    /**
     * Routes the builder's calls through a new HttpEngineTransport on API 34 and up; below that,
     * or when the engine's storage cannot be made, warns and leaves OkHttp's own stack in place.
     */
    static OkHttpClient.Builder install(OkHttpClient.Builder builder, Context context, Logger log) {
        logger = log;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            log.warn("HttpEngine needs API 34, this is " + Build.VERSION.SDK_INT + "; using OkHttp");
            return builder;
        }
        final Transport transport;
        try {
            transport = HttpEngineTransport.create(context, log);
        } catch (IllegalStateException e) {
            log.warn("HttpEngine unavailable (" + e.getMessage() + "); using OkHttp");
            return builder;
        }
        return builder.addInterceptor(chain ->
            transport.execute(chain.request(), chain.connectTimeoutMillis(), chain.readTimeoutMillis(), chain.call())
        );
    }

    static void setSuspended(boolean value) {
        suspended = value;
    }

    /** True while the app is suspended. */
    static boolean isSuspended(long nowNanos) {
        return suspended;
    }

    /**
     * Null when the hop may be followed; a ProtocolException when the target is not http or
     * https, or when it leaves https for http.
     */
    static IOException redirectError(String fromUrl, String toUrl) {
        HttpUrl from = HttpUrl.parse(fromUrl);
        HttpUrl to = HttpUrl.parse(toUrl);
        if (to == null || (from != null && from.isHttps() && !to.isHttps())) {
            return new ProtocolException("Refused redirect from " + fromUrl + " to " + toUrl);
        }
        return null;
    }

    /** The engine's header list as OkHttp headers, in order, repeated names kept. */
    static Headers responseHeaders(List<Map.Entry<String, String>> entries) {
        Headers.Builder headers = new Headers.Builder();
        for (Map.Entry<String, String> entry : entries) {
            headers.addUnsafeNonAscii(entry.getKey(), entry.getValue());
        }
        return headers.build();
    }

    /** Maps the engine's negotiated protocol text onto OkHttp's Protocol; HTTP/1.1 by default. */
    static Protocol protocolFor(String negotiated) {
        if (negotiated == null) return Protocol.HTTP_1_1;
        if (negotiated.equals("h3") || negotiated.startsWith("quic")) return Protocol.QUIC;
        if (negotiated.equals("h2")) return Protocol.HTTP_2;
        if (negotiated.equals("http/1.0")) return Protocol.HTTP_1_0;
        return Protocol.HTTP_1_1;
    }

    static void logProtocol(String engine, String negotiated, HttpUrl url, int code) {
        Logger log = logger;
        if (log != null) {
            log.info(engine + " negotiated " + negotiated + ", HTTP " + code + " for " + url);
        }
    }
}
