/*
 * Jackson-bound grade definition holding a task slug, a maximum score and named rules, with
 * unknown fields ignored when read.
 */
package edu.cmu.scs.cc.grader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.HashMap;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class GradeMetrics {
    private GradeMetrics() {}

    private TaskMetaData task;
    private HashMap<String, Rule> rules;

    @Data
    public static class TaskMetaData {
        private String slug;
        private double maxScore;
    }
}
