/*
 * Runs KeyValueExample and KeyValueLib against a data center that DataCenter.start serves on port
 * 8080, with standard output captured. The test checks the three GET lines and that the GETTIME
 * value lies between the test's start and end times. After the server stops, a GET must fail with
 * IOException.
 */
package edu.cmu.scs.cc.project.p33;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import stubs.DataCenter;

class KeyValueLibTest {

	@Test
	void putGetAndGettimeAgainstADataCenter() throws Exception {
		HttpServer dataCenter = DataCenter.start(8080);
		// System.out is swapped for a buffer and, like the server, restored in finally, so a
		// failure doesn't leave later tests printing into the buffer.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		long before = System.currentTimeMillis();
		try {
			System.setOut(new PrintStream(printed, true));
			KeyValueExample.main(new String[0]);
			// A key with & and = and a value with a space must round-trip unchanged through the
			// query string.
			KeyValueLib.PUT("localhost", "a&b=c", "x y");
			assertEquals("x y", KeyValueLib.GET("localhost", "a&b=c"));
			// A key that was never stored reads back as an empty string, not an error.
			assertEquals("", KeyValueLib.GET("localhost", "never stored"));
		} finally {
			System.setOut(stdout);
			dataCenter.stop(0);
		}
		String output = printed.toString();
		assertTrue(output.contains("GET key1: value 1\nGET key2: value 2\nGET key3: value 3\n"), output);
		// Takes the digits after "GETTIME: " in the captured output as the time in milliseconds.
		long time = Long.parseLong(output.replaceAll("(?s).*GETTIME: (\\d+).*", "$1"));
		assertTrue(time >= before && time <= System.currentTimeMillis(), output);

		// With the server stopped, the connection fails, and GET must report it as an IOException.
		assertThrows(IOException.class, () -> KeyValueLib.GET("localhost", "key1"));
	}
}
