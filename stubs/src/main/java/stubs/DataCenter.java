// STAND-IN of the Project 3.3 data centers and true time server, which can not be had here; see the class comment and the README.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN of a key-value data center and of the true time server of Project 3.3, which can't be had here.
 * On port 8080 of this machine: /put?key=K&amp;value=V stores V and answers "stored"; /get?key=K answers
 * the stored value (empty for a key never stored); /getTime answers the current time in milliseconds.
 * Start: java -cp stubs/target/stubs-1.0.0.jar stubs.DataCenter [port, default 8080]
 */
public class DataCenter {

    public static HttpServer start(int port) throws IOException {
        Map<String, String> store = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/put", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            store.put(query.get("key"), query.getOrDefault("value", ""));
            GradingDocumentService.respond(exchange, 200, "stored".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/get", exchange -> {
            String value = store.getOrDefault(query(exchange.getRequestURI().getRawQuery()).get("key"), "");
            GradingDocumentService.respond(exchange, 200, value.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/getTime", exchange -> GradingDocumentService.respond(exchange, 200,
                String.valueOf(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8)));
        server.start();
        return server;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        for (String param : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] pair = param.split("=", 2);
            params.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Data center stand-in listening");
    }
}
