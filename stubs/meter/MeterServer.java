/*
 * Stand-in for the electricity meter, a device: a small HTTP server on 127.0.0.1 that answers
 * every request with the current text of a readings file, read anew at each request.
 * Run: java stubs/meter/MeterServer.java PORT READINGS_FILE
 */
package meter;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MeterServer {
    private final HttpServer server;

    public MeterServer(int port, Path readings) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(readings);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to give the app's meter settings. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        MeterServer meter = new MeterServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("meter at " + meter.address());
    }
}
