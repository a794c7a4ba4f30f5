/*
 * Runs the student's runner script through RunnerScriptExecutor and grades each question's trimmed
 * standard output with QuestionEvaluator against reference answers loaded once in the constructor.
 * Two executors are built: one with the student's config runs the runner, and one whose config
 * points at the grader folder runs the evaluator's commands. Setup must come before the questions,
 * and cleanup runs only when every question finishes without an IOException.
 */
package edu.cmu.scs.cc.grader.strategy;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradeWriter;
import edu.cmu.scs.cc.grader.model.Answer;
import edu.cmu.scs.cc.grader.util.CmdExecutor;
import edu.cmu.scs.cc.grader.util.GradeMetricsUtil;
import edu.cmu.scs.cc.grader.util.QuestionEvaluator;
import edu.cmu.scs.cc.grader.util.QuestionEvaluator.ReferenceType;
import edu.cmu.scs.cc.grader.util.RunnerScriptExecutor;
import edu.cmu.scs.cc.grader.util.YamlUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * Grades the student's runner.sh: sets up, runs each question and compares its output with the reference
 * answers of a YAML resource, then cleans up.
 */
public class RunnerGradeStrategy extends ScoreMapGradeStrategy {

  private Config config;
  private GradeWriter gradeWriter;
  private List<Answer> answers;

  /** The grader folder in local mode, where the reference code runs. */
  @Setter
  private String localGraderFolder;

  /** The score column of the total. */
  @Setter
  private String totalSlug = "total";

  public RunnerGradeStrategy(Config config, String referenceResource) {
    this.config = config;
    this.gradeWriter = new GradeWriter(config);
    try {
      answers = YamlUtils.getAnswers(GradeMetricsUtil.getMapper(true)
          .readTree(RunnerGradeStrategy.class.getResourceAsStream(referenceResource)));
    } catch (IOException | RuntimeException e) {
      gradeWriter.logUnexpectedExceptionAndQuit(e);
    }
  }

  @Override
  public HashMap<String, Comparable> grade() {
    // A fresh Config whose submission folder is set to the grader folder, so the evaluator's
    // commands run there; in local mode a localGraderFolder, if set, takes precedence.
    Config graderConfig = new Config(new String[0]);
    graderConfig.setSubmissionFolder(config.isLocalMode() && localGraderFolder != null
        ? localGraderFolder : config.getGraderFolder());
    QuestionEvaluator evaluator = new QuestionEvaluator(new CmdExecutor(graderConfig, gradeWriter), gradeWriter);
    RunnerScriptExecutor runner = new RunnerScriptExecutor(config, new CmdExecutor(config, gradeWriter), gradeWriter);

    double total = 0;
    try {
      runner.setup();
      for (Answer answer : answers) {
        // trimToEmpty turns a null stdout into an empty string and drops surrounding whitespace
        // such as a trailing newline.
        String studentStdOut = StringUtils.trimToEmpty(runner.runQuestion(answer.getId(), true).getStdOut());
        // CODE takes precedence over ANSWER, and ANSWER over SECRET; e.g. an answer with both code
        // and a literal answer is graded as CODE.
        ReferenceType type = answer.getCode() != null ? ReferenceType.CODE
            : answer.getAnswer() != null ? ReferenceType.ANSWER : ReferenceType.SECRET;
        double score = evaluator.gradeQuestion(answer, type, studentStdOut);
        updateScore(answer.getId(), score);
        total += score;
      }
      // Skipped when any earlier step throws an IOException, because control jumps to the catch.
      runner.cleanup();
    } catch (IOException e) {
      gradeWriter.logUnexpectedExceptionAndQuit(e);
    }
    // The total is the sum of the question scores added up in the loop.
    updateScore(totalSlug, total);
    return studentScores;
  }
}
