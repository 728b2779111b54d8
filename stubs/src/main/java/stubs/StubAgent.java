// Stand-in for the CBP agent, a metering and billing server that can't be had here: see README.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A plain stand-in for the CBP agent, the metering and billing server that CBPClient reports to,
 * which can't be had here. It is not that agent. On 127.0.0.1 it answers:
 * <ul>
 * <li>POST to a path ending in /auth: 401, as an unpaid execution. Only a test's own call of
 * {@link #authorize(long)} makes it answer 200 with a new authorizationToken and that gracePeriod.</li>
 * <li>POST to a path holding /cbp/ (a metrics path followed by /cbp/executionId): keeps the path and
 * body, answers 200.</li>
 * <li>anything else: 404.</li>
 * </ul>
 * It prints each request's method, path and answer code, and each metrics body, on stdout.
 */
public class StubAgent {

    private final HttpServer server;
    private final List<String> metrics = new CopyOnWriteArrayList<>();
    private volatile Long gracePeriod;

    /**
     * Starts on the given port; 0 takes a free one.
     */
    public StubAgent(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * For tests only: from now on auth calls are answered 200 with this grace period.
     */
    public void authorize(long gracePeriodMillis) {
        gracePeriod = gracePeriodMillis;
    }

    /**
     * The metrics calls kept, each as its path, a space and its body.
     */
    public List<String> getMetrics() {
        return metrics;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
        }
        int code = 404;
        String answer = "";
        if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/auth")) {
            Long grace = gracePeriod;
            code = 401;
            if (grace != null) {
                code = 200;
                answer = "{\"authorizationToken\" : \"" + UUID.randomUUID() + "\", \"gracePeriod\" : " + grace + "}";
            }
        } else if ("POST".equals(exchange.getRequestMethod()) && path.contains("/cbp/")) {
            code = 200;
            metrics.add(path + " " + body.toString("UTF-8"));
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + code);
        if (code == 200 && answer.isEmpty()) {
            System.out.println(body.toString("UTF-8"));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the stub on the port given, until stopped. Outside tests it always answers unauthorized.
     */
    public static void main(String[] args) throws IOException {
        StubAgent agent = new StubAgent(Integer.parseInt(args[0]));
        System.out.println("stub CBP agent listening on 127.0.0.1:" + agent.getPort());
    }
}
