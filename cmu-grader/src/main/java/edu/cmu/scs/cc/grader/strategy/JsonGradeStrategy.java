/*
 * Loads the reference answers once in the constructor; grade then reads the student's JSON object,
 * scores each answer with QuestionEvaluator and records a column for each question, a total and,
 * when set, the honor-code entry. Student answers are looked up by the answer's id, and a missing
 * key is graded as an empty string. Reference failures are logged as unexpected errors and
 * problems with the student's file as student errors.
 */
package edu.cmu.scs.cc.grader.strategy;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradeWriter;
import edu.cmu.scs.cc.grader.model.Answer;
import edu.cmu.scs.cc.grader.util.CmdExecutor;
import edu.cmu.scs.cc.grader.util.GradeMetricsUtil;
import edu.cmu.scs.cc.grader.util.JsonUtils;
import edu.cmu.scs.cc.grader.util.QuestionEvaluator;
import edu.cmu.scs.cc.grader.util.QuestionEvaluator.ReferenceType;
import edu.cmu.scs.cc.grader.util.YamlUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import lombok.Setter;

/**
 * Grades the answers in the student's JSON file, named by the reference file's metadata.student_output,
 * against the reference answers of a YAML resource, without running student code.
 */
public class JsonGradeStrategy extends ScoreMapGradeStrategy {

  private Config config;
  private GradeWriter gradeWriter;
  private List<Answer> answers;
  private String studentOutput;

  /** The score column of the total. */
  @Setter
  private String totalSlug = "total";

  /** The entry of the student's file that holds the honor-code statement, carried into the scores. */
  @Setter
  private String honorState;

  public JsonGradeStrategy(Config config, String referenceResource) {
    this.config = config;
    this.gradeWriter = new GradeWriter(config);
    try {
      JsonNode root = GradeMetricsUtil.getMapper(true)
          .readTree(JsonGradeStrategy.class.getResourceAsStream(referenceResource));
      // The metadata value is later appended to the submission folder with no separator added, so
      // the two must join into a valid path.
      studentOutput = YamlUtils.getMetadataStudentOutput(root);
      answers = YamlUtils.getAnswers(root);
    } catch (IOException | RuntimeException e) {
      // A missing or invalid reference resource is logged as an unexpected error, not as the
      // student's fault.
      gradeWriter.logUnexpectedExceptionAndQuit(e);
    }
  }

  @Override
  public HashMap<String, Comparable> grade() {
    JsonObject studentAnswers = null;
    try {
      studentAnswers = JsonUtils.getJsonObjectFromFile(config.getSubmissionFolder() + studentOutput);
    } catch (IOException | JsonSyntaxException | IllegalStateException e) {
      // Read, parse and shape failures of the student's file are all logged as student errors.
      gradeWriter.logStudentExceptionAndQuit(e);
    }
    QuestionEvaluator evaluator = new QuestionEvaluator(new CmdExecutor(config, gradeWriter), gradeWriter);

    double total = 0;
    for (Answer answer : answers) {
      // A question with a literal answer is compared against it; any other uses its secret, e.g.
      // answer null and secret set gives SECRET.
      ReferenceType type = answer.getAnswer() != null ? ReferenceType.ANSWER : ReferenceType.SECRET;
      // text() turns a missing or JSON null entry into an empty string, so an unanswered question
      // is still graded instead of skipped.
      double score = evaluator.gradeQuestion(answer, type, text(studentAnswers.get(answer.getId())));
      updateScore(answer.getId(), score);
      total += score;
    }
    // The total sums the per-question scores, e.g. 1.0 and 0.5 give 1.5.
    updateScore(totalSlug, total);
    if (honorState != null) {
      // The honor entry is stored as text, so a missing entry is recorded as an empty string.
      updateScore(honorState, text(studentAnswers.get(honorState)));
    }
    return studentScores;
  }

  private static String text(JsonElement element) {
    if (element == null || element.isJsonNull()) {
      return "";
    }
    // Strings come back unquoted, while arrays and objects come back as serialized JSON, e.g.
    // "abc" gives abc and [1,2] gives [1,2].
    return element.isJsonPrimitive() ? element.getAsString() : element.toString();
  }
}
