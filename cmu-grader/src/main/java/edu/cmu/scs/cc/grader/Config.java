/*
 * Builds grader settings from command-line arguments, or from working-directory defaults when none
 * are given. With arguments, six positional values set paths, and when the AGS_V2_ENABLED
 * environment variable reads true, two more supply the document id and user name. Local mode
 * always leaves the document API off.
 */
package edu.cmu.scs.cc.grader;

import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.SystemUtils;

import lombok.Data;

@Data
public class Config {

    public boolean qaMode = false;

    public boolean devMode = false;

    private boolean localMode = false;

    private boolean gradingDocumentApiEnabled = false;

    /**
     * Holds the name of the environment variable that is read, not its value.
     */
    private String AGS_V2_ENABLED = "AGS_V2_ENABLED";


    public boolean enableDefaultGradeStrategies = false;

    public final String[] defaultGradeStrategyNames = { "CodeStyleGradeStrategy" };



    private String submissionFolder;

    private String submissionFilename;

    private String feedbackFile;

    private String scoreFile;

    private String logFile;

    private String graderFolder;

    private String docId;

    private String tpzUserName;

    public Config(final String[] args) {
        Objects.requireNonNull(args);
        // A nonempty array needs at least six entries, or indexing throws
        // ArrayIndexOutOfBoundsException.
        if (args.length > 0) {
            // Grader invoked with arguments, as opposed to local testing
            this.localMode = false;
            submissionFolder = args[0];
            submissionFilename = args[1];
            feedbackFile = args[2];
            scoreFile = args[3];
            logFile = args[4];
            graderFolder = args[5];

            // Falls back to "false" when the variable is unset; BooleanUtils.toBoolean also
            // accepts "yes" or "on", ignoring case.
            this.gradingDocumentApiEnabled = BooleanUtils.toBoolean(
                SystemUtils.getEnvironmentVariable(this.AGS_V2_ENABLED, "false")
            );
            // This branch needs eight arguments.
            if (this.isGradingDocumentApiEnabled()) {
                docId = args[6];
                tpzUserName = args[7];
            }
        } else {
            // Defaults for local testing
            this.localMode = true;
            submissionFolder = System.getProperty("user.dir") + "/";
            submissionFilename = "repository.tar.gz";
            feedbackFile = "feedback";
            scoreFile = "score";
            logFile = "log";
            graderFolder = System.getProperty("user.dir") + "/";
        }
        // Only the no-argument branch sets local mode.
        if (this.localMode) {
            // The grading document API is disabled in local testing mode.
            this.gradingDocumentApiEnabled = false;
        }
    }
}
