/*
 * Stand-in, for tests and the example only: a Robolectric shadow of the platform's
 * HttpEngine.Builder. The real build() needs the engine's native library, which Robolectric does
 * not have, so this one returns StandInHttpEngine. Registered in robolectric.properties.
 */
package android.net.http;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HttpEngine.Builder.class)
public class ShadowHttpEngineBuilder {

    @Implementation
    protected HttpEngine build() {
        return new StandInHttpEngine();
    }
}
