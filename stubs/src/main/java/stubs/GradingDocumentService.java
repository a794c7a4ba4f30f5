// STAND-IN of the grading document service, which can not be had here; see the class comment and the README.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN of the grading document service, which can't be had here: it is not the real service.
 * It stores each grading document a grader sends (PUT /grading-documents/{docId}, JSON)
 * and serves it back (GET /grading-documents/{docId}); 404 for a document it has not received.
 * Start: java -cp stubs/target/stubs-1.0.0.jar stubs.GradingDocumentService [port, default 8090]
 */
public class GradingDocumentService {

    private static final String PATH = "/grading-documents/";

    public static HttpServer start(int port) throws IOException {
        Map<String, byte[]> documents = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PATH, exchange -> {
            String docId = exchange.getRequestURI().getPath().substring(PATH.length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("PUT".equals(exchange.getRequestMethod())) {
                documents.put(docId, body);
                respond(exchange, 200, body);
            } else if (documents.containsKey(docId)) {
                respond(exchange, 200, documents.get(docId));
            } else {
                respond(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Grading document service stand-in listening");
    }
}
