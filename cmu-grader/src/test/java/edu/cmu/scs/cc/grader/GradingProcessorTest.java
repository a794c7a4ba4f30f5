/*
 * Tests the grading pipeline: build info, the sample custom grader run with and without arguments,
 * the default style-check strategy running beside a custom one, the rule for a column scored
 * twice, and uploading the grading document to an HTTP service instead of writing files. args
 * gives the six positional Config arguments, with the temp folder first and last.
 */
package edu.cmu.scs.cc.grader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.cmu.scs.cc.grader.example.MyCustomGradeStrategy;
import edu.cmu.scs.cc.grader.example.SampleCustomGrader;
import edu.cmu.scs.cc.grader.util.BuildInfo;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.GradingDocumentService;

class GradingProcessorTest {

  @TempDir
  Path folder;

  static String[] args(Path folder) {
    return new String[] {folder + "/", "repository.tar.gz", "feedback", "score", "log", folder + "/"};
  }

  @Test
  void buildInfoHasTheVersionAndTheBuildTime() throws Exception {
    String info = String.join("\n", BuildInfo.getBuildInfo());
    // The two lines must be a version starting with a digit, then a timestamp in the form
    // yyyy-MM-dd HH:mm:ss.
    assertTrue(info.matches("build.version=\\d[^\\n]*\\nbuild.timestamp=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), info);
  }

  @Test
  void customGraderWritesFeedbackScoresLogAndSuccess() throws Exception {
    SampleCustomGrader.main(args(folder));
    // Five questions scored 5 each, written without decimals and in question order.
    assertEquals("question0\t5\nquestion1\t5\nquestion2\t5\nquestion3\t5\nquestion4\t5\n",
        Files.readString(folder.resolve("score")));
    assertTrue(Files.readString(folder.resolve("feedback")).contains("Answer 4: Correct!"));
    assertTrue(Files.readString(folder.resolve("log")).contains("Grading finished"));
    // A successful run also leaves a _SUCCESS marker in the folder.
    assertTrue(Files.exists(folder.resolve("_SUCCESS")));
  }

  @Test
  void customGraderWithoutArgumentsGradesTheWorkingFolder() throws Exception {
    // With no arguments, the grader takes user.dir as its folder and reports local mode. The
    // property is JVM-wide, so it is restored in finally to keep later tests unaffected.
    String workingFolder = System.getProperty("user.dir");
    System.setProperty("user.dir", folder.toString());
    try {
      SampleCustomGrader.main(new String[0]);
    } finally {
      System.setProperty("user.dir", workingFolder);
    }
    assertTrue(Files.readString(folder.resolve("feedback")).contains("local mode"));
    assertTrue(Files.readString(folder.resolve("score")).startsWith("question0\t5"));
  }

  @Test
  void defaultStrategyChecksTheCodeStyleBesideTheGradersOwn() throws Exception {
    // The two imports on one line break a Python style rule, so the style column scores 0 while
    // the custom grader's question4 keeps its 5, and the feedback names the file.
    Files.writeString(folder.resolve("bad.py"), "import os,sys\n");
    Config config = new Config(args(folder));
    config.setEnableDefaultGradeStrategies(true);
    new GradingProcessor(config, new MyCustomGradeStrategy(config)).run();
    String score = Files.readString(folder.resolve("score"));
    assertTrue(score.contains("question4\t5") && score.contains("style-check-score\t0"), score);
    assertTrue(Files.readString(folder.resolve("feedback")).contains("bad.py"));
  }

  @Test
  void aColumnGradedTwiceKeepsTheLowerScore() {
    // Scores of 5, then 2, then 4 for the same column leave 2: the lowest score is kept, not the
    // last or the highest.
    GradingProcessor processor = new GradingProcessor(new Config(args(folder)));
    processor.updateScore(Map.of("q", 5.0));
    processor.updateScore(Map.of("q", 2.0));
    processor.updateScore(Map.of("q", 4.0));
    assertEquals(2.0, processor.getStudentScores().get("q"));
  }

  @Test
  void completeUploadsTheGradingDocumentInsteadOfWritingFiles() throws Exception {
    // The document service listens on fixed port 8090 and is stopped in finally, so a failed
    // assertion doesn't leave the port bound.
    HttpServer server = GradingDocumentService.start(8090);
    try {
      Config config = new Config(args(folder));
      config.setGradingDocumentApiEnabled(true);
      config.setDocId("doc-42");
      config.setTpzUserName("student");
      GradeWriter gradeWriter = new GradeWriter(config);
      gradeWriter.writeFeedbackln("Nice work");
      gradeWriter.writeLogln("graded");
      // The score is the Integer 10, and the document must show it as the string "10" under the
      // same column.
      HashMap<String, Comparable> scores = new HashMap<>(Map.of("task1", 10));
      gradeWriter.complete(scores);

      String document = HttpClient.newHttpClient().send(
          HttpRequest.newBuilder(URI.create("http://localhost:8090/grading-documents/doc-42")).build(),
          HttpResponse.BodyHandlers.ofString()).body();
      assertTrue(document.contains("\"lmsUserName\":\"student\""), document);
      assertTrue(document.contains("\"score\":{\"task1\":\"10\"}"), document);
      assertTrue(document.contains("Nice work") && document.contains("graded"), document);
      // With the document API enabled, complete writes neither the score file nor the feedback
      // file.
      assertFalse(Files.exists(folder.resolve("score")) || Files.exists(folder.resolve("feedback")));
    } finally {
      server.stop(0);
    }
  }
}
