// A stand-in for a Sentry server, for trying the library here where none can be had.
// Run it as it is: java stubs/SentryServer.java [port]   (default 8000, on localhost)
// It takes each event posted to /api/<project id>/store/ (gzipped JSON), prints one line for it
// (its id, its level, and the rest of its JSON) and answers 200 with {"id":"<event_id>"}.
// Any other request gets 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class SentryServer {

    private static final Pattern STORE = Pattern.compile("/api/[^/]+/store/");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", SentryServer::handle);
        server.start();
        System.out.println("Sentry stand-in listening on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Any path of the form /api/<id>/store/ is taken with no check of the key or auth
            // header, unlike a real Sentry server, which refuses events carrying a key it does not
            // know.
            if (!exchange.getRequestMethod().equals("POST")
                    || !STORE.matcher(exchange.getRequestURI().getPath()).matches()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            String json = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            String id = field(json, "event_id");
            System.out.println("event " + id + " level " + field(json, "level") + " " + json);
            byte[] answer = ("{\"id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        }
    }

    /** The value of a top-level string field; enough for the flat "event_id" and "level". */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
