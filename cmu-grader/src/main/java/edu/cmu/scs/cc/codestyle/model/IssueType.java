package edu.cmu.scs.cc.codestyle.model;

/**
 * The type of the issue detail detected by AGS-Code-Style.
 */
public enum IssueType {
    /**
     * Names must match severity strings exactly, because IssueDetail parses them with valueOf.
     */
    INFO,
    WARNING,
    ERROR
}
