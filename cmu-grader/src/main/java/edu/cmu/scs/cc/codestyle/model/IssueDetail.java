package edu.cmu.scs.cc.codestyle.model;

import com.google.gson.annotations.SerializedName;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

/**
 * The Data Model for the issue detail detected by AGS-Code-Style.
 */
@Data
public class IssueDetail {

    // Derived from severity, so it has no setter of its own.
    @Setter(AccessLevel.NONE)
    private IssueType issueType;

    /**
     * Gson also accepts the key "level" when reading JSON; it always writes "severity".
     */
    @SerializedName(value = "severity", alternate = "level")
    private String severity;

    @SerializedName(value = "lineNum", alternate = "line")
    private Integer lineNum;

    @SerializedName(value = "colNum", alternate = "column")
    private Integer colNum;

    @SerializedName(value = "violatedRule", alternate = "code")
    private String violatedRule;

    @SerializedName("message")
    private String message;

    private void generateIssueType() {
        // valueOf needs an exact, case-sensitive IssueType name; anything else throws
        // IllegalArgumentException, and null throws NullPointerException.
        this.issueType = IssueType.valueOf(this.severity);
    }

    /**
     * Replaces the Lombok setter so that issueType changes together with severity.
     */
    public void setSeverity(String severity) {
        this.severity = severity;
        this.generateIssueType();
    }
}
