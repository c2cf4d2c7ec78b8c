/*
 * Stand-in for the ad SDK's backend (a server that is not part of this project): a small HTTP
 * server on loopback. GET /strategy answers the strategy JSON kept in stubs/
 * (standin/strategy.json); POST /stats takes a load report and keeps it in reports.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdBackend {

    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private AdBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/strategy", exchange -> {
            try (InputStream in = AdBackend.class.getResourceAsStream("/standin/strategy.json")) {
                answer(exchange, 200, read(in));
            }
        });
        server.createContext("/stats", exchange -> {
            reports.add(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            answer(exchange, 200, new byte[0]);
        });
        server.start();
    }

    public static AdBackend start(int port) throws IOException {
        return new AdBackend(port);
    }

    public void stop() {
        server.stop(0);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
