// Stand-in for the ANR report upload endpoint (the server reports.AnrUtils.upload POSTs to),
// which cannot be had here. It stores every POSTed body as a file in its directory and answers
// {"success":true}, or {"success":false} when the body could not be stored.
// Start: java stubs/server/AnrUploadServer.java [port, default 8093] [directory, default anr-uploads]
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
import java.util.concurrent.atomic.AtomicInteger;

public class AnrUploadServer {
    private final HttpServer server;
    private final Path directory;
    private final AtomicInteger received = new AtomicInteger();

    private AnrUploadServer(int port, Path directory) throws IOException {
        this.directory = directory;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Port 0 takes a free port. */
    public static AnrUploadServer start(int port, Path directory) throws IOException {
        return new AnrUploadServer(port, directory);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String name = exchange.getRequestURI().getPath().replaceAll("[^A-Za-z0-9_]", "");
        boolean stored;
        try {
            Files.createDirectories(directory);
            Files.write(directory.resolve(received.incrementAndGet() + "-" + name + ".json"), body);
            stored = true;
        } catch (IOException e) {
            stored = false;
        }
        byte[] answer = ("{\"success\":" + stored + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
        Path directory = Paths.get(args.length > 1 ? args[1] : "anr-uploads");
        AnrUploadServer server = start(port, directory);
        System.out.println("ANR upload stand-in on http://127.0.0.1:" + server.getPort() + "/, storing into " + directory.toAbsolutePath());
    }
}
