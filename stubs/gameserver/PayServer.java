// Stand-in for the game's pay server, on 127.0.0.1: POST /generate issues an invoice for an
// order form, POST /verify answers "success" once for each invoice it issued.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PayServer {

    private final HttpServer server;
    private final AtomicInteger nextInvoice = new AtomicInteger(1000);
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private final Set<String> verified = ConcurrentHashMap.newKeySet();

    private PayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/generate", this::generate);
        server.createContext("/verify", this::verify);
    }

    public static PayServer start(int port) throws IOException {
        PayServer payServer = new PayServer(port);
        payServer.server.start();
        return payServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The order form an invoice was issued for, or null. */
    public Map<String, String> order(String invoice) {
        return orders.get(invoice);
    }

    private void generate(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (form.getOrDefault("product", "").isEmpty() || form.getOrDefault("uid", "").isEmpty()) {
            answer(exchange, 400, "missing product or uid");
            return;
        }
        String invoice = "INV" + nextInvoice.incrementAndGet();
        orders.put(invoice, form);
        answer(exchange, 200, invoice);
    }

    private void verify(HttpExchange exchange) throws IOException {
        String invoice = readForm(exchange).get("invoice");
        boolean success = invoice != null && orders.containsKey(invoice) && verified.add(invoice);
        answer(exchange, 200, success ? "success" : "fail");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
