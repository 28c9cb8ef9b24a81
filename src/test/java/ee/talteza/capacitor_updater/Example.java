/*
 * The start as a user runs it: builds a client with Http3.install, as the app does, then GETs
 * -Durl (or POSTs -Dpost as text/plain) and prints the response and the Logger's lines. Robolectric
 * hosts it; its name keeps plain `mvn test` from running it:
 *   mvn -q test -Dtest=Example -Durl=http://127.0.0.1:8000/ [-Dpost=text]
 */
package ee.talteza.capacitor_updater;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void fetch() throws Exception {
        ShadowLog.stream = System.out;
        OkHttpClient client = Http3.install(new OkHttpClient.Builder(), RuntimeEnvironment.getApplication(), new Logger("Example")).build();
        Request.Builder request = new Request.Builder().url(System.getProperty("url", "http://127.0.0.1:8000/"));
        String post = System.getProperty("post");
        if (post != null) request.post(RequestBody.create(post, MediaType.get("text/plain")));
        try (Response response = client.newCall(request.build()).execute()) {
            System.out.println(response.code() + " " + response.message());
            System.out.println(response.protocol());
            System.out.print(response.headers());
            System.out.println();
            System.out.println(response.body().string());
        }
    }
}
