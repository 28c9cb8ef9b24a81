/*
 * Checks Http3's helpers that need no engine or Android runtime, so it runs as a plain JUnit test:
 * the redirect rule, the mapping of negotiated protocol text and the conversion of the engine's
 * header list.
 */
package ee.talteza.capacitor_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;

import okhttp3.Headers;
import okhttp3.Protocol;

import org.junit.Test;

public class Http3Test {

    @Test
    public void redirectErrorRefusesDowngradeAndNonHttpTargets() {
        // Moving from http up to https, even to another host, is allowed, so null comes back.
        assertNull(Http3.redirectError("http://a.test/", "https://b.test/x"));
        IOException downgrade = Http3.redirectError("https://a.test/", "http://a.test/");
        assertTrue(downgrade instanceof ProtocolException);
        assertTrue(downgrade.getMessage().contains("https://a.test/") && downgrade.getMessage().contains("http://a.test/"));
        // HttpUrl.parse gives null for an ftp URL, so the hop is refused whatever the source
        // scheme.
        assertTrue(Http3.redirectError("http://a.test/", "ftp://a.test/") instanceof ProtocolException);
    }

    @Test
    public void protocolForMapsNegotiatedText() {
        assertEquals(Protocol.QUIC, Http3.protocolFor("h3"));
        assertEquals(Protocol.QUIC, Http3.protocolFor("quic/1+spdy/3"));
        assertEquals(Protocol.HTTP_2, Http3.protocolFor("h2"));
        assertEquals(Protocol.HTTP_1_0, Http3.protocolFor("http/1.0"));
        assertEquals(Protocol.HTTP_1_1, Http3.protocolFor(null));
        // Text that matches no case falls through to HTTP/1.1, just as null does.
        assertEquals(Protocol.HTTP_1_1, Http3.protocolFor("spdy/9"));
    }

    @Test
    public void responseHeadersKeepOrderAndRepeats() {
        Headers headers = Http3.responseHeaders(Arrays.asList(
            new SimpleEntry<>("B", "1"), new SimpleEntry<>("A", "2"), new SimpleEntry<>("B", "3")));
        assertEquals(Arrays.asList("B", "A", "B"), Arrays.asList(headers.name(0), headers.name(1), headers.name(2)));
        // Headers.values gathers every value of a repeated name in list order.
        assertEquals(Arrays.asList("1", "3"), headers.values("B"));
    }
}
