/*
 * A scoring rule with a description, a maximum score and named cases; Jackson skips unknown keys.
 */
package edu.cmu.scs.cc.grader.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;

import java.util.HashMap;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rule {
    private Rule() {}

    private String description;
    private double maxScore;
    private HashMap<String, RuleCase> cases;
}
