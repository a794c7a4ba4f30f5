/*
 * Grades by writing a fixed "Correct!" feedback line and a score of 5 per question into the score
 * map inherited from ScoreMapGradeStrategy, logging before and after.
 */
package edu.cmu.scs.cc.grader.example;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradeWriter;
import edu.cmu.scs.cc.grader.strategy.ScoreMapGradeStrategy;

import java.util.HashMap;

public class MyCustomGradeStrategy extends ScoreMapGradeStrategy {
    private Config config;
    private GradeWriter gradeWriter;

    public MyCustomGradeStrategy(Config config) {
        this.config = config;
        gradeWriter = new GradeWriter(config);
    }

    public HashMap<String, Comparable> grade() {
        gradeWriter.writeLog("Start Grading");

        // Copy your original processor grade function here.

        Integer[] columnIds = new Integer[] { 1, 2, 3, 4, 5 };
        // Only the array's length is used, so five entries, question0 through question4, each get
        // 5, for 25 in total.
        for (int i=0; i<columnIds.length; i++) {
            gradeWriter.writeFeedbackln("Answer " + i + ": " + "Correct!");
            studentScores.put("question" + i, 5);
        }

        gradeWriter.writeLog("Grading Complete");
        return studentScores;
    }
}
