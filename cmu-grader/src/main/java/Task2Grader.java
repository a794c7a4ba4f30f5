/*
 * Command-line entry point that grades task 2 with only its own strategy. When a ninth argument
 * names a progress file and the total score equals the strategy's maximum, it appends a progress
 * event and then a completion event for milestone 2 to that file.
 */
import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradingProcessor;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

public class Task2Grader {
    public static void main(String[] args) {
        Config config = new Config(args);
        // Default strategies are turned off so the score map holds only the task 2 checks.
        config.setEnableDefaultGradeStrategies(false);

        Task2GradeStrategy task2GradeStrategy = new Task2GradeStrategy(config);
        GradingProcessor gradingProcessor = new GradingProcessor(config,
                task2GradeStrategy);
        gradingProcessor.run();

        // record progress in the test JSON file given as the ninth argument if all rules are passed
        if (args.length >= 9) {
            Map<String, Comparable> scores = gradingProcessor.getStudentScores();
            Double totalScore = GradersUtils.getTotalScore(scores);
            String testJsonFile = args[8];
            if (totalScore.equals(task2GradeStrategy.getMaxScore())) {
                try {
                    TestJsonUtils.updateProgress(testJsonFile, TestJsonUtils.createProgressEvent(2, true, 2));
                    TestJsonUtils.updateProgress(testJsonFile, TestJsonUtils.createCompleteEvent(2));
                } catch (JSONException | IOException e) {
                    // Write failures are only printed, so the grading result is unaffected.
                    e.printStackTrace();
                }
            }
        }
    }
}
