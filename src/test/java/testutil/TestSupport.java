/*
 * Shared helpers for the Robolectric tests. await polls a condition while running the main looper,
 * and the log helpers read Robolectric's captured Log output, where JSBridge's scripts appear
 * under the evalString tag. resetSdk clears the SDK singletons between tests, and serve starts a
 * local file server.
 */
package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velvatra.core.cache.ResourceCache;
import com.velvatra.core.internal.SdkCore;
import com.velvatra.core.smartcache.SmartCacheManager;
import com.velvatra.core.strategy.StrategyRequester;

import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.AdNetwork;

public final class TestSupport {

    /** The port of the backend address in the manifest's meta-data. */
    public static final int BACKEND_PORT = 18923;

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The timeout message lists the script calls so far, which shows how far the flow got.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; script calls: " + js());
            // Idling runs the tasks posted to the main looper, which the polled state often
            // depends on; the 5 ms sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever the final step posted, even when the condition held at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    /** The scripts that JSBridge ran, in order. */
    public static List<String> js() {
        return logs("evalString");
    }

    public static boolean logged(String tag, String text) {
        return logs(tag).stream().anyMatch(m -> m.contains(text));
    }

    /** Forgets the SDK's process-wide state, as a new process would. */
    public static void resetSdk() {
        SdkCore.instance = null;
        SmartCacheManager.instance = null;
        StrategyRequester.instance = null;
        ResourceCache.instance = null;
        AdNetwork.reset();
    }

    /** A loopback server answering body at /file and 404 elsewhere, each after 200 ms. */
    public static HttpServer serve(byte[] body) throws IOException {
        // Port 0 takes any free loopback port, and tests read the actual port back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/file");
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            // A length of -1 sends no body, which is used for the 404 case.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
        return server;
    }
}
