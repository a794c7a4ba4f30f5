/*
 * Command-line entry point that grades task 3 with only its own strategy. When a ninth argument
 * names a progress file and the total equals the strategy's maximum, it appends a progress event
 * and a completion event for milestone 3 to that file.
 */
import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradingProcessor;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;

public class Task3Grader {
    public static void main(String[] args) {
        Config config = new Config(args);
        config.setEnableDefaultGradeStrategies(false);

        Task3GradeStrategy task3GradeStrategy = new Task3GradeStrategy(config);
        GradingProcessor gradingProcessor = new GradingProcessor(config,
                task3GradeStrategy);
        gradingProcessor.run();

        // record progress in the test JSON file given as the ninth argument if all rules are passed
        if (args.length >= 9) {
            Map<String, Comparable> scores = gradingProcessor.getStudentScores();
            Double totalScore = GradersUtils.getTotalScore(scores);
            String testJsonFile = args[8];
            // Calls equals on the maximum rather than on the total; the progress lines are written
            // only on an exact match.
            if (task3GradeStrategy.getMaxScore().equals(totalScore)) {
                try {
                    TestJsonUtils.updateProgress(testJsonFile, TestJsonUtils.createProgressEvent(3, true, 3));
                    TestJsonUtils.updateProgress(testJsonFile, TestJsonUtils.createCompleteEvent(3));
                } catch (JSONException | IOException e) {
                    // Write failures are only printed and do not change the grading outcome.
                    e.printStackTrace();
                }
            }
        }
    }
}
