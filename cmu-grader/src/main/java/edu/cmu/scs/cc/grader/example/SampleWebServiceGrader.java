/*
 * Sets up a web-server strategy with a reference-answer TSV file, a base URL template, a column
 * slug, a weight and a test limit. It then runs that strategy alone through a GradingProcessor.
 */
package edu.cmu.scs.cc.grader.example;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradingProcessor;
import edu.cmu.scs.cc.grader.strategy.WebServerGradeStrategy;

/**
 * Grade the task with web service.
 */
public class SampleWebServiceGrader {
    public static void main(String[] args) {
        /*
         * Example to run WebServerGradeStrategy.
         */
        Config config = new Config(args);

        WebServerGradeStrategy webServerGradeStrategy = new WebServerGradeStrategy(config);
        // The TSV name and URL template match the merged example, so both examples point at the
        // same task1 setup.
        webServerGradeStrategy.setReferenceAnswersTsv("p32_task1_reference.tsv");
        webServerGradeStrategy.setBaseURL("http://%s:8080/MiniSite/task1");
        webServerGradeStrategy.setTpzColumnSlug("task1");
        webServerGradeStrategy.setWeight(10);
        webServerGradeStrategy.setMaxTestNum(10);

        GradingProcessor gradingProcessor = new GradingProcessor(config, webServerGradeStrategy);
        gradingProcessor.run();
    }
}
