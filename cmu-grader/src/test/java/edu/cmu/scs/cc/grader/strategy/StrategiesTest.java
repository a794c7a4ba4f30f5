/*
 * Tests the runner, JSON and web-server grade strategies, each reading its reference answers from
 * a resource and writing feedback into a temp folder. The runner test lets a GradingProcessor
 * drive the script through setup, per-question runs and cleanup. The JSON test calls grade
 * directly on an answers file. The web-server test serves answers from a local HttpServer and then
 * grades again with the server stopped.
 */
package edu.cmu.scs.cc.grader.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradingProcessor;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StrategiesTest {

  @TempDir
  Path folder;

  private Config config() {
    return new Config(new String[] {folder + "/", "repository.tar.gz", "feedback", "score", "log", folder + "/"});
  }

  @Test
  void runnerStrategyScoresEachQuestionFromTheScriptOutput() throws Exception {
    // The script touches a marker for -s and for -c. For -r it prints q1 padded with spaces,
    // prints 41 for q2 and exits with code 3, and prints 3.140 for q3.
    Files.writeString(folder.resolve("runner.sh"), "#!/bin/bash\n"
        + "case \"$1\" in\n  -s) touch setup-ran ;;\n  -c) touch cleanup-ran ;;\n"
        + "  -r) case \"$2\" in q1) echo ' hello cloud ' ;; q2) echo 41; exit 3 ;; q3) echo 3.140 ;; esac ;;\nesac\n");
    Config config = config();
    RunnerGradeStrategy strategy = new RunnerGradeStrategy(config, "/runner_ref_answer.yaml");
    strategy.setTotalSlug("sum");
    new GradingProcessor(config, strategy).run();

    // q1 passes despite its padding, q3 passes because 3.140 equals the reference as a decimal,
    // and q2 gets 0. Since setTotalSlug was called, the sum column adds 5 + 0 + 5 = 10.0 after the
    // questions, in this order.
    assertEquals("q1\t5.0\nq2\t0.0\nq3\t5.0\nsum\t10.0\n", Files.readString(folder.resolve("score")));
    String feedback = Files.readString(folder.resolve("feedback"));
    // The feedback for q2 shows the reference 42 together with its length of 2.
    assertTrue(feedback.contains("Reference answer(Length: 2):\t42"), feedback);
    assertTrue(Files.exists(folder.resolve("setup-ran")) && Files.exists(folder.resolve("cleanup-ran")));
    // The script's nonzero exit code is logged rather than stopping the run.
    assertTrue(Files.readString(folder.resolve("log")).contains("Process finished with exit code 3"));
  }

  @Test
  void jsonStrategyGradesTheAnswerFileAndKeepsTheHonorState() throws Exception {
    Files.writeString(folder.resolve("answers.json"),
        "{\"q1\": \"cloud computing\", \"q2\": 42, \"q3\": \"saas paas\", \"honor\": \"I agree\"}");
    Config config = config();
    JsonGradeStrategy strategy = new JsonGradeStrategy(config, "/json_ref_answer.yaml");
    strategy.setHonorState("honor");
    Map<String, Comparable> scores = strategy.grade();

    // "saas paas" scores 0, so the total is 5 + 5 = 10.0. The honor column holds the student's
    // text as it was given.
    assertEquals(Map.of("q1", 5.0, "q2", 5.0, "q3", 0.0, "total", 10.0, "honor", "I agree"), scores);
    String feedback = Files.readString(folder.resolve("feedback"));
    // The feedback must show the q3 hint but must not contain the text iaas.
    assertTrue(feedback.contains("Hint:\tThe three service models") && !feedback.contains("iaas"), feedback);
  }

  @Test
  void webServerStrategyScoresTheShareOfTestsPassed() throws Exception {
    // Port 0 lets the system choose a free port, which the base URL then takes from getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/MiniSite/task1", exchange -> {
      String name = exchange.getRequestURI().getQuery().substring("name=".length());
      // Every name gets "Hello, name!", except Bob, who gets "Hi".
      byte[] body = ("Bob".equals(name) ? "Hi" : "Hello, " + name + "!").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    WebServerGradeStrategy strategy = new WebServerGradeStrategy(config());
    strategy.setReferenceAnswersTsv("p32_task1_reference.tsv");
    strategy.setBaseURL("http://%s:" + server.getAddress().getPort() + "/MiniSite/task1");
    strategy.setTpzColumnSlug("task1");
    strategy.setWeight(9);
    strategy.setMaxTestNum(10);
    try {
      // Since the score is weight × passed / tests, 9 × passed / tests = 6.0 means two thirds of
      // the tests read must pass.
      assertEquals(Map.of("task1", 6.0), strategy.grade());
    } finally {
      server.stop(0);
    }
    assertTrue(Files.readString(folder.resolve("feedback")).contains("Wrong response to http://localhost:"));

    // The server is stopped, so both requests fail and the score is 0.0. The same score map is
    // reused, so its task1 entry is overwritten.
    strategy.setMaxTestNum(2);
    assertEquals(Map.of("task1", 0.0), strategy.grade());
    assertTrue(Files.readString(folder.resolve("feedback")).contains("No response to"));
  }
}
