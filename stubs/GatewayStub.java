/*
 * Stand-in for the API gateway, which can't be had here. It is not the gateway: it checks no
 * signature and routes nothing. It listens on 127.0.0.1 only (port 8080 unless one is given) and
 * answers every request with 200, text/plain, and an echo of what it received: the method with the
 * path and query as sent, each header as "name: value" (names lower case), a blank line, the body.
 *
 * Run: java stubs/GatewayStub.java [port]
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GatewayStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            StringBuilder echo = new StringBuilder();
            echo.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
            for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                for (String value : header.getValue()) {
                    echo.append(header.getKey().toLowerCase(Locale.ROOT)).append(": ").append(value).append('\n');
                }
            }
            echo.append('\n');
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(echo.toString().getBytes(StandardCharsets.UTF_8));
            try (InputStream body = exchange.getRequestBody()) {
                body.transferTo(out);
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, out.size());
            try (OutputStream response = exchange.getResponseBody()) {
                out.writeTo(response);
            }
        });
        server.start();
        System.out.println("Gateway stand-in listening on http://127.0.0.1:" + port);
    }
}
