package edu.cmu.scs.cc.project.p33;

import io.vertx.core.Vertx;
import io.vertx.ext.web.Router;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Example of KeyValueLib: stores and reads back keys in a data center, then asks the true time server for
 * the time from a Vert.x route, since GETTIME takes the request's context.
 * Arguments: [data center host, default localhost] [time server host, default the data center's]
 */
public class KeyValueExample {

	/**
	 * This is the local Vert.x port. It must differ from 8080, which KeyValueLib always uses for
	 * the data center.
	 */
	private static final int PORT = 8081;

	public static void main(String[] args) throws Exception {
		String dataCenter = args.length > 0 ? args[0] : "localhost";
		String trueTimeServer = args.length > 1 ? args[1] : dataCenter;

		for (int i = 1; i <= 3; i++) {
			KeyValueLib.PUT(dataCenter, "key" + i, "value " + i);
		}
		for (int i = 1; i <= 3; i++) {
			System.out.println("GET key" + i + ": " + KeyValueLib.GET(dataCenter, "key" + i));
		}

		Vertx vertx = Vertx.vertx();
		try {
			Router router = Router.router(vertx);
			// blockingHandler keeps GETTIME's blocking HTTP call off the event loop.
			router.get("/time").blockingHandler(context -> {
				try {
					context.response().end(String.valueOf(KeyValueLib.GETTIME(trueTimeServer, context)));
				} catch (IOException e) {
					// context.fail turns the I/O error into a failed response instead of an
					// unanswered request.
					context.fail(e);
				}
			});
			// This waits until the server listens, or the request below could be refused.
			vertx.createHttpServer().requestHandler(router).listen(PORT).toCompletionStage().toCompletableFuture().get();
			// GETTIME forwards this payload to the time server.
			HttpResponse<String> response = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + "/time?payload=example")).build(),
					HttpResponse.BodyHandlers.ofString());
			System.out.println("GETTIME: " + response.body());
		} finally {
			// Closing Vert.x in finally lets the JVM exit even when a step throws.
			vertx.close();
		}
	}
}
