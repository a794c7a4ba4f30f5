package edu.cmu.scs.cc.codestyle.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * The Data Model for the code style check result detected by AGS-Code-Style.
 */
@Data
public class StyleCheckResult {

    private String filePath;

    private Map<IssueType, List<IssueDetail>> issues;

    /**
     * Keeps the caller's map itself, not a copy, so later changes to it show here.
     */
    public StyleCheckResult(String filePath, Map<IssueType, List<IssueDetail>> issues) {
        this.filePath = filePath;
        this.issues = issues;
    }
}
