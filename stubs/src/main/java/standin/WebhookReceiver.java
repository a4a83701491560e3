// Stand-in for Discord's webhook API, for local runs and tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Prints every request as one line "METHOD /path?query body" and answers like Discord does with
 * ?wait=true: a POST gets the message back under a new id, a PATCH to .../messages/&lt;id&gt; gets
 * the edited message under that id. The body is echoed, not parsed, so no JSON library is needed.
 */
public class WebhookReceiver {

    private final HttpServer server;
    private final Consumer<String> out;
    private final AtomicLong nextId = new AtomicLong(1);

    /** Port 0 picks any free port; see {@link #port()}. */
    public WebhookReceiver(int port, Consumer<String> out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        // JSON allows line breaks only between tokens, so joining lines keeps one request per line.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                .replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
        out.accept(method + " " + exchange.getRequestURI() + " " + body);

        String id = null;
        if (method.equals("POST")) {
            id = String.valueOf(nextId.getAndIncrement());
        } else if (method.equals("PATCH") && path.matches(".*/messages/[^/]+")) {
            id = path.substring(path.lastIndexOf('/') + 1);
        }
        String answer;
        if (id == null) {
            answer = "{\"message\":\"Unknown request\"}";
        } else if (body.startsWith("{") && !body.substring(1).trim().equals("}")) {
            answer = "{\"id\":\"" + id + "\"," + body.substring(1);
        } else {
            answer = "{\"id\":\"" + id + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(id == null ? 404 : 200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        WebhookReceiver receiver = new WebhookReceiver(Integer.parseInt(args[0]), line -> {
            System.out.println(line);
            System.out.flush();
        });
        receiver.start();
        System.out.println("Webhook receiver on http://127.0.0.1:" + receiver.port() + "/api/webhooks/<id>/<token>");
        System.out.flush();
    }
}
