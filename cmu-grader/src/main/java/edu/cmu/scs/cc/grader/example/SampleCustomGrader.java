package edu.cmu.scs.cc.grader.example;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradingProcessor;

/**
 * An example to use customized grade strategy.
 * Just extends the ScoreMapGradeStrategy and implement your method.
 */
public class SampleCustomGrader {

    public static void main(String[] args) {
        /*
         * Example to run MyCustomGradeStrategy.
         */
        Config config = new Config(args);
        // One Config, built from the command-line arguments, is shared by the strategy and the
        // processor.
        MyCustomGradeStrategy myCustomGradeStrategy = new MyCustomGradeStrategy(config);

        // Only the custom strategy is passed to the processor.
        GradingProcessor gradingProcessor = new GradingProcessor(config, myCustomGradeStrategy);
        gradingProcessor.run();
    }
}
