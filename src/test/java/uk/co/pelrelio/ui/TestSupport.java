package uk.co.pelrelio.ui;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Helpers shared by the tests: a small rates server on the app's rates_url port, waiting for
 * background work while the paused main looper runs, and reading a view's text.
 */
class TestSupport {

    static final String RATES = "{\"feedDate\":\"2026-03-01\",\"currencyData\":{"
            + "\"EUR\":[\"Euro\",\"1\",\"1\"],"
            + "\"USD\":[\"US Dollar\",\"2\",\"0.5\"],"
            + "\"GBP\":[\"British Pound\",\"0.8\",\"1.25\"],"
            + "\"JPY\":[\"Japanese Yen\",\"1000\",\"0.001\"]}}";

    /** Answers /rates with the given JSON on port 8089, as rates_url says. */
    static HttpServer startServer(final String json) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
        server.createContext("/rates", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the 300 ms debounce of a typed amount pass. */
    static void waitForDebounce() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** MainActivity keeps ratesUpToDate in a static field, which outlives a test's activity. */
    static void resetRatesUpToDate() throws Exception {
        Field field = MainActivity.class.getDeclaredField("ratesUpToDate");
        field.setAccessible(true);
        field.setBoolean(null, false);
    }
}
