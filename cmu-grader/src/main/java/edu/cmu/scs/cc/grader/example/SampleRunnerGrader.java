package edu.cmu.scs.cc.grader.example;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradingProcessor;
import edu.cmu.scs.cc.grader.strategy.RunnerGradeStrategy;

/**
 * An example to use the runner grader alone with a local grader folder.
 */
public class SampleRunnerGrader {
    public static void main(String[] args) {
        /*
         * Example to run RunnerGradeStrategy.
         */
        Config config = new Config(args);

        RunnerGradeStrategy runnerGradeStrategy = new RunnerGradeStrategy(config, "/runner_ref_answer.yaml");

        // This is an absolute path on one machine and must be changed before running anywhere
        // else.
        runnerGradeStrategy.setLocalGraderFolder("/Users/example-user/workspace/MobProgramming/Mob-1/grader/");
        runnerGradeStrategy.setTotalSlug("total");

        // Default strategies are not disabled in this sample.
        GradingProcessor gradingProcessor = new GradingProcessor(config, runnerGradeStrategy);
        gradingProcessor.run();
    }
}
