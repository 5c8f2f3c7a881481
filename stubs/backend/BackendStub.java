// Stand-in for the app's backend API, which can't be had here: a small HTTP server on 127.0.0.1
// (JDK's com.sun.net.httpserver) with the two endpoints the widgets call and the avatar files.
// Its users, their tokens and partners, and each one's fire object come from a properties file
// (stubs/backend/users.properties); the send counts are its own state, kept per user.
//   POST /widgets/send-saudade?userId=ID  counts a send; 429 with Retry-After within the window
//   GET  /widgets/status?userId=ID        both counts and the user's fire object
//   GET  /avatars/NAME                    a file from the data file's avatars/ folder
// Both endpoints answer 401 unless the Bearer token is the user's.
// Run: java -cp target/classes backend.BackendStub [data file] [port]
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class BackendStub {
    private final Properties data = new Properties();
    private final File avatars;
    private final long windowMs;
    private final Map<String, Integer> sends = new HashMap<>();
    private final Map<String, Long> lastSendAt = new HashMap<>();
    private final HttpServer server;

    /** Serves the users of [dataFile] on 127.0.0.1:[port]; port 0 takes a free one. */
    public BackendStub(File dataFile, int port) throws IOException {
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        avatars = new File(dataFile.getParentFile(), "avatars");
        windowMs = Long.parseLong(data.getProperty("send.window.seconds", "10")) * 1000L;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/widgets/send-saudade", exchange -> answer(exchange, true));
        server.createContext("/widgets/status", exchange -> answer(exchange, false));
        server.createContext("/avatars/", this::avatar);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void answer(HttpExchange exchange, boolean send) throws IOException {
        String user = query(exchange, "userId");
        String token = user == null ? null : data.getProperty("user." + user + ".token");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null || !("Bearer " + token).equals(auth)) {
            reply(exchange, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        if (send != "POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"method\"}");
            return;
        }
        if (send) {
            long now = System.currentTimeMillis();
            Long last = lastSendAt.get(user);
            if (last != null && now - last < windowMs) {
                long waitSec = (windowMs - (now - last) + 999) / 1000;
                exchange.getResponseHeaders().set("Retry-After", Long.toString(waitSec));
                reply(exchange, 429, "{\"error\":\"too_many_requests\"}");
                return;
            }
            lastSendAt.put(user, now);
            sends.merge(user, 1, Integer::sum);
        }
        String partner = data.getProperty("user." + user + ".partner");
        StringBuilder body = new StringBuilder()
            .append("{\"mySaudadeCount\":").append(sends.getOrDefault(user, 0))
            .append(",\"partnerSaudadeCount\":").append(partner == null ? 0 : sends.getOrDefault(partner, 0));
        String fire = data.getProperty("fire." + user);
        if (!send && fire != null) body.append(",\"fire\":").append(fire);
        reply(exchange, 200, body.append('}').toString());
    }

    private void avatar(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/avatars/".length());
        File file = new File(avatars, name);
        if (name.contains("/") || !file.isFile()) {
            reply(exchange, 404, "");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String query(HttpExchange exchange, String key) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/backend/users.properties");
        BackendStub stub = new BackendStub(dataFile, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("backend stand-in on " + stub.baseUrl());
    }
}
