package edu.cmu.scs.cc.grader.example;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradingProcessor;
import edu.cmu.scs.cc.grader.strategy.JsonGradeStrategy;

/**
 * An example to use the json grader alone.
 * This example uses the grade metrics from json file and grade folder files without automatically checker.
 */
public class SampleJsonGrader {
    public static void main(String[] args) {
        /*
         * Example to run JsonGradeStrategy.
         */
        Config config = new Config(args);
        // Defaults are turned off before the processor is built, so the JSON strategy is the only
        // one in this run.
        config.setEnableDefaultGradeStrategies(false);

        JsonGradeStrategy jsonGradeStrategy = new JsonGradeStrategy(config, "/json_ref_answer.yaml");

        jsonGradeStrategy.setTotalSlug("total");
        jsonGradeStrategy.setHonorState("honor");

        // No other strategies are passed here.
        GradingProcessor gradingProcessor = new GradingProcessor(config, jsonGradeStrategy);
        gradingProcessor.run();
    }
}
