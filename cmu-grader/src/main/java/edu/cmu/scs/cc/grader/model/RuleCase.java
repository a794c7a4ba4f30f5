/*
 * One rule outcome read by Jackson, with a description, status flag, score given, feedback and
 * hint, and unknown fields ignored.
 */
package edu.cmu.scs.cc.grader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleCase {
    private RuleCase() {}

    private String description;
    private boolean status;
    private double scoreGiven;
    private String feedback;
    private String hint;
}
