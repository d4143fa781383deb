package stubserver;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test and start harness: starts the stand-in server once on 127.0.0.1 and points the whole JVM
 * at it without changing any URL of the app: http.proxyHost/Port name the server itself (it takes
 * absolute-URI requests for any host), https.proxyHost/Port the CONNECT proxy of Tls, and
 * http.nonProxyHosts is cleared. HttpURLConnection (Volley, Glide, UIL, Fresco) and OkHttp's
 * default ProxySelector follow these properties.
 */
public final class Harness {
    private static int port;
    private static volatile int imPort;

    /** Starts server and proxies if not yet started (seeding the store); returns the HTTP port. */
    public static synchronized int start() {
        if (port == 0) {
            try {
                Store.reset();
                StubServer.register();
                int http = StubServer.start();
                int https = Tls.start(http);
                setImPort(stubserver.im.ImServer.start());
                System.setProperty("http.proxyHost", "127.0.0.1");
                System.setProperty("http.proxyPort", String.valueOf(http));
                System.setProperty("https.proxyHost", "127.0.0.1");
                System.setProperty("https.proxyPort", String.valueOf(https));
                System.setProperty("http.nonProxyHosts", "");
                port = http;
            } catch (Exception e) {
                throw new IllegalStateException("stubserver start", e);
            }
        }
        return port;
    }

    /** The IM server registers its TCP port here; msg_server then names 127.0.0.1 and this port. */
    public static void setImPort(int p) {
        imPort = p;
    }

    public static int imPort() {
        return imPort;
    }

    /** Runs the main looper (where Volley delivers answers) until done holds; fails after ~10 s. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("stubserver: no answer within 10 s");
        }
    }
}
