package app.parse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

import callback.HttpCallback;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperFailureTest {

    /** HttpHelper reports a failed request through onError; a screen's onFailure must get it. */
    @Test
    public void serverErrorReachesOnFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "busy".getBytes("UTF-8");
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final String[] failure = new String[1];
        final boolean[] finished = new boolean[1];
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/10054.do";
            HttpHelper.postJson(RuntimeEnvironment.getApplication(), url, "{}", new HttpCallback() {
                @Override
                public void onFailure(String message) {
                    failure[0] = message;
                }

                @Override
                public void onFinish() {
                    finished[0] = true;
                }
            });
            long end = System.currentTimeMillis() + 10000;
            while (!finished[0] && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            server.stop(0);
        }
        assertEquals("busy", failure[0]);
    }
}
