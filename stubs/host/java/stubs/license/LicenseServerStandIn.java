// Stand-in for the NFC library's license server (an outside service that can't be had): listens on
// loopback, keeps every registration it is sent (POST /register, JSON with the package key) and
// ALWAYS refuses it. Point the library at it with the system property
// com.ralvelor.nfclib.licenseServer = url().
package stubs.license;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LicenseServerStandIn {

    private final HttpServer server;
    private final List<String> registrations = new ArrayList<>();

    public LicenseServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/register", this::register);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The request bodies received, oldest first. */
    public synchronized List<String> registrations() {
        return new ArrayList<>(registrations);
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        synchronized (this) {
            registrations.add(body.toString(StandardCharsets.UTF_8.name()));
        }
        byte[] answer = "{\"status\":\"refused\",\"description\":\"package key not licensed\"}"
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(403, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
