package edu.cmu.scs.cc.grader.strategy;

import java.util.HashMap;

/**
 * A strategy that grades one part of a submission, run by the GradingProcessor.
 */
public interface GradeStrategy {

  /**
   * Grades the submission.
   *
   * @return the scores by column
   */
  HashMap<String, Comparable> grade();
}
