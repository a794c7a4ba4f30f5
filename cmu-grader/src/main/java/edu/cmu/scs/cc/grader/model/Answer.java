/*
 * A reference question as read by Jackson, which skips unknown keys; Lombok's @Data generates its
 * getters and setters.
 */
package edu.cmu.scs.cc.grader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Answer {
    private Answer() {}

    private String id;
    private double score;
    private String type;
    private String answer;
    private String secret;
    private String code;
    private String hint;
}
