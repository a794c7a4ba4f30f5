/*
 * Grades code style all or nothing: checks the submission folder, writes the feedback for the
 * results and gives the style column 5 only when the checker returns no results, else 0.
 */
package edu.cmu.scs.cc.grader.strategy;

import edu.cmu.scs.cc.codestyle.CodeStyleChecker;
import edu.cmu.scs.cc.codestyle.model.StyleCheckResult;
import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradeWriter;

import java.util.HashMap;
import java.util.List;

/**
 * The default strategy: checks the code style of the submission folder, as the CodeStyleChecker command does.
 */
public class CodeStyleGradeStrategy extends ScoreMapGradeStrategy {

  private static final String SCORE_COLUMN = "style-check-score";
  private static final int FULL_SCORE = 5;
  /**
   * Passed to checkDirectory as its limit on the number of files.
   */
  private static final int MAX_FILE_NUM = 300;

  private Config config;
  private GradeWriter gradeWriter;

  public CodeStyleGradeStrategy(Config config) {
    this.config = config;
    this.gradeWriter = new GradeWriter(config);
  }

  @Override
  public HashMap<String, Comparable> grade() {
    CodeStyleChecker codeStyleChecker = new CodeStyleChecker();
    List<StyleCheckResult> styleCheckResults;
    try {
      styleCheckResults = codeStyleChecker.checkDirectory(config.getSubmissionFolder(), MAX_FILE_NUM);
    } catch (RuntimeException e) {
      // A runtime failure of the check is reported as feedback and scores zero, so grading returns
      // normally instead of propagating the exception.
      gradeWriter.writeFeedbackln(e.getMessage(), GradeWriter.InfoType.FAILED);
      updateScore(SCORE_COLUMN, 0);
      return studentScores;
    }
    CodeStyleChecker.produceFeedback(styleCheckResults).forEach(gradeWriter::writeFeedbackln);
    // No partial credit: one result already gives 0, and only an empty list gives FULL_SCORE.
    updateScore(SCORE_COLUMN, styleCheckResults.isEmpty() ? FULL_SCORE : 0);
    return studentScores;
  }
}
