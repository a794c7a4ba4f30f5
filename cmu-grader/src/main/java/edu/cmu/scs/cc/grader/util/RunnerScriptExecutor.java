package edu.cmu.scs.cc.grader.util;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradeWriter;
import edu.cmu.scs.cc.grader.model.ExecutionResult;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/** Executes the runner script. */
public class RunnerScriptExecutor {

    /** The command executor. */
    private CmdExecutor cmdExecutor;

    /** The grade writer. */
    private GradeWriter gradeWriter;

    /** The config. */
    private Config config;

    /** Script to setup. */
    private static final String SETUP = "./runner.sh -s";

    /** Shell script to clean up. */
    private static final String CLEANUP = "./runner.sh -c";

    /** Shell script arguments to run each question. */
    private static final String RUN = "./runner.sh -r ";

    /**
     * Instantiates a new Runner script executor.
     *
     * @param config       configuration parameters
     * @param cmdExecutor cmdExecutor
     * @param gradeWriter gradeWriter
     */
    public RunnerScriptExecutor(Config config, CmdExecutor cmdExecutor, GradeWriter gradeWriter) {
        this.config = config;
        this.cmdExecutor = cmdExecutor;
        this.gradeWriter = gradeWriter;
    }

    /** Setup shell environment.
     * @throws IOException IOException
     */
    public void setup() throws IOException {
        ExecutionResult result = cmdExecutor.executeSilently(SETUP);
        // Setup stdout is shown only in QA mode and only when it is not blank.
        if (config.qaMode && StringUtils.isNotBlank(result.getStdOut())) {
            gradeWriter.writeFeedbackln(result.getStdOut(), GradeWriter.InfoType.INFO);
        }
        // Setup stderr is shown in every mode whenever it is not blank.
        if (StringUtils.isNotBlank(result.getStdErr())) {
            gradeWriter.writeFeedbackln(result.getStdErr(), GradeWriter.InfoType.INFO);
        }
        // In QA mode, the working directory listing is added to the feedback after setup.
        if (config.qaMode) {
            gradeWriter.writeFeedback(cmdExecutor.executeSilently("ls -l .").getStdOut(), GradeWriter.InfoType.INFO);
        }
        // The empty line separates the setup output from what follows.
        gradeWriter.writeEmptyLine();
    }

    /** Clean up shell environment.
     * @throws IOException IOException
     */
    public void cleanup() throws IOException {
        ExecutionResult result = cmdExecutor.executeSilently(CLEANUP);
        gradeWriter.writeFeedbackln(result.getStdErr(), GradeWriter.InfoType.INFO);
    }

    /** Runs the question corresponding to the 'questionId'.
     *
     * @param questionId questionId
     * @param showStdErr show std err
     * @return result result
     * @throws IOException IOException
     */
    public ExecutionResult runQuestion(String questionId, boolean showStdErr) throws IOException {
        // The id follows the trailing space in RUN, so "q1" runs "./runner.sh -r q1". Unlike setup
        // and cleanup, this goes through execute and passes showStdErr on.
        return cmdExecutor.execute(RUN + questionId, showStdErr);
    }
}
