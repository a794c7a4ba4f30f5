package edu.cmu.scs.cc.grader.strategy;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradeWriter;
import edu.cmu.scs.cc.grader.util.CmdExecutor;
import edu.cmu.scs.cc.grader.util.QuestionEvaluator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.Setter;

import org.apache.commons.io.IOUtils;

/**
 * Grades the student's web service, which runs on this machine: sends each test's request and compares
 * the response with the expected one.
 */
public class WebServerGradeStrategy extends ScoreMapGradeStrategy {

  private static final String HOST = "localhost";
  private static final int TIMEOUT_MILLIS = 5000;

  private Config config;
  private GradeWriter gradeWriter;

  /** A resource with one test a line: the request, appended to the base URL, a tab and the expected response. */
  @Setter
  private String referenceAnswersTsv;
  /** The service's URL with %s for its host. */
  @Setter
  private String baseURL;
  /** The score column. */
  @Setter
  private String tpzColumnSlug;
  /** The column's full score. */
  @Setter
  private int weight;
  /** At most this many tests are sent. */
  @Setter
  private int maxTestNum;

  public WebServerGradeStrategy(Config config) {
    this.config = config;
    this.gradeWriter = new GradeWriter(config);
  }

  @Override
  public HashMap<String, Comparable> grade() {
    List<String[]> tests = new ArrayList<>();
    // A class-loader resource name has no leading slash. A missing resource makes reading fail and
    // is caught below as a RuntimeException.
    try (InputStream in = WebServerGradeStrategy.class.getClassLoader().getResourceAsStream(referenceAnswersTsv)) {
      for (String line : IOUtils.readLines(in, StandardCharsets.UTF_8)) {
        // Blank lines are skipped and not counted. Only the first maxTestNum tests are kept.
        if (!line.isBlank() && tests.size() < maxTestNum) {
          // Limit 2 lets the expected response hold tabs. Every line needs a tab, since test[1] is
          // read below.
          tests.add(line.split("\t", 2));
        }
      }
    } catch (IOException | RuntimeException e) {
      gradeWriter.logUnexpectedExceptionAndQuit(e);
    }
    QuestionEvaluator evaluator = new QuestionEvaluator(new CmdExecutor(config, gradeWriter), gradeWriter);

    int passed = 0;
    for (String[] test : tests) {
      // The %s in baseURL becomes localhost, and the request is appended unchanged.
      String url = String.format(baseURL, HOST) + test[0];
      try {
        // An HTTP error status makes getInputStream throw IOException, which counts as no
        // response.
        String response = get(url);
        if (evaluator.gradeAsString(test[1], response)) {
          passed++;
          continue;
        }
        gradeWriter.writeFeedbackln("Wrong response to " + url, GradeWriter.InfoType.FAILED);
        gradeWriter.explainStudentMistake(test[1], response);
      } catch (IOException e) {
        gradeWriter.writeFeedbackln("No response to " + url + ": " + e, GradeWriter.InfoType.FAILED);
      }
    }
    gradeWriter.writeFeedbackln(String.format("%d/%d tests passed", passed, tests.size()), GradeWriter.InfoType.INFO);
    // The cast to double avoids integer division. Weight 10 with 7 of 8 passed gives 8.75. No
    // tests gives 0.0.
    updateScore(tpzColumnSlug, tests.isEmpty() ? 0.0 : (double) weight * passed / tests.size());
    return studentScores;
  }

  private static String get(String url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // A service that won't connect, or goes silent while reading, fails the test after 5 s instead
    // of stalling the grading.
    connection.setConnectTimeout(TIMEOUT_MILLIS);
    connection.setReadTimeout(TIMEOUT_MILLIS);
    try (InputStream in = connection.getInputStream()) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    } finally {
      connection.disconnect();
    }
  }
}
