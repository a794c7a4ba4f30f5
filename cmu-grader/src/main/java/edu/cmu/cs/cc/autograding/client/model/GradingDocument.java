package edu.cmu.cs.cc.autograding.client.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The grading document of a submission: the scores, the feedback and the log of its grading.
 */
@Data
public class GradingDocument {

    /**
     * Gson writes these field names as the JSON keys; docId also forms the URL path.
     */
    private String docId;

    private String lmsUserName;

    private Map<String, String> score;

    private List<String> feedback;

    private List<String> log;
}
