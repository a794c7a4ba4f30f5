/*
 * Builds one Config from the command-line arguments and gives it to two strategies: a JSON
 * strategy read from a YAML resource and a web-server strategy set up with its reference file,
 * URL, slug, weight and test limit. It then hands both strategies to one GradingProcessor and runs
 * it.
 */
package edu.cmu.scs.cc.grader.example;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradingProcessor;
import edu.cmu.scs.cc.grader.strategy.JsonGradeStrategy;
import edu.cmu.scs.cc.grader.strategy.WebServerGradeStrategy;

/**
 * An example to use a merged grader with multiple standard strategies.
 */
public class SampleMergedGrader {

    public static void main(String[] args) {
        /*
         * Example to run multiple default strategies.
         */
        Config config = new Config(args);

        JsonGradeStrategy jsonGradeStrategy = new JsonGradeStrategy(config, "/json_ref_answer.yaml");

        WebServerGradeStrategy webServerGradeStrategy = new WebServerGradeStrategy(config);
        webServerGradeStrategy.setReferenceAnswersTsv("p32_task1_reference.tsv");
        webServerGradeStrategy.setBaseURL("http://%s:8080/MiniSite/task1");
        webServerGradeStrategy.setTpzColumnSlug("task1");
        // Weight 10 and at most 10 tests, the same values as in the web-service-only example.
        webServerGradeStrategy.setWeight(10);
        webServerGradeStrategy.setMaxTestNum(10);

        GradingProcessor gradingProcessor = new GradingProcessor(config, jsonGradeStrategy, webServerGradeStrategy);
        gradingProcessor.run();
    }
}
