/*
 * Stand-in for the registration server: a small HTTP server on 127.0.0.1 that ALWAYS refuses
 * the trial request (HTTP 403 with a short body). The real server cannot be had; this lets the
 * register screen's request run to its "invalid server response" answer.
 *
 * Start:  java stubs/RegistrationServer.java 8089
 * Point the MIDlet at it with the JAD/manifest attribute
 *         Registration-URL: http://127.0.0.1:8089/wirelesstrial.cs
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class RegistrationServer {
    public static final int STATUS = 403;
    private final HttpServer server;
    /** Body of the last request received (form fields), for tests and the log. */
    public volatile String lastRequest;

    public RegistrationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                lastRequest = new String(buf.toByteArray(), StandardCharsets.UTF_8);
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + lastRequest
                        + " -> " + STATUS);
                byte[] body = "Trial registration refused by the stand-in server.\n"
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain");
                ex.sendResponseHeaders(STATUS, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    public RegistrationServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new RegistrationServer(port).start();
        System.out.println("Registration stand-in (always refuses, HTTP " + STATUS + ") on 127.0.0.1:" + port);
    }
}
