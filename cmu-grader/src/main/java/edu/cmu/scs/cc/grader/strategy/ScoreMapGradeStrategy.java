package edu.cmu.scs.cc.grader.strategy;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A grade strategy that collects its scores in a map, keeping the order of the columns.
 */
public abstract class ScoreMapGradeStrategy implements GradeStrategy {

  /**
   * A LinkedHashMap keeps columns in the order they were first set, and updating a column keeps
   * its place.
   */
  protected HashMap<String, Comparable> studentScores = new LinkedHashMap<>();

  /**
   * Sets the score of a column.
   *
   * @param column column
   * @param score score
   */
  public void updateScore(String column, Comparable score) {
    studentScores.put(column, score);
  }
}
