// A small working replacement of the app's server (server_url): it serves the pages and images
// under /a/ from a folder and stores the device registrations posted to /push/api-user/.
// Run: java stubs/server/ServerStandIn.java [port]   (default 8765; folder stubs/server/a, or -Dserver.folder=...)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ServerStandIn {

    private final Path folder;
    private final List<String> registrations = new ArrayList<>();

    public ServerStandIn(Path folder) {
        this.folder = folder.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path folder = Paths.get(System.getProperty("server.folder", "stubs/server/a"));
        start(port, folder);
        System.out.println("Server stand-in on http://localhost:" + port + "/ serving " + folder.toAbsolutePath());
    }

    // Starts the server on 127.0.0.1 and returns it running (stop it with server.stop(0)).
    public static HttpServer start(int port, Path folder) throws IOException {
        ServerStandIn standIn = new ServerStandIn(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/a/", standIn::serveFile);
        server.createContext("/push/api-user/", standIn::registration);
        server.start();
        return server;
    }

    // GET /a/<name>: the file of that name in the folder, or 404.
    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/a/".length());
        Path file = folder.resolve(name).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file));
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    // POST stores the JSON object with a new "id" and answers it; GET answers all stored ones.
    private void registration(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        if ("POST".equals(method)) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!body.startsWith("{") || !body.endsWith("}")) {
                send(exchange, 400, "text/plain", "A JSON object is expected".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String stored;
            synchronized (registrations) {
                int id = registrations.size() + 1;
                String rest = body.substring(1).trim();
                stored = "{\"id\":" + id + (rest.equals("}") ? "" : ",") + rest;
                registrations.add(stored);
            }
            send(exchange, 200, "application/json", stored.getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method)) {
            String all;
            synchronized (registrations) {
                all = "[" + String.join(",", registrations) + "]";
            }
            send(exchange, 200, "application/json", all.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 405, "text/plain", "Method not allowed".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
