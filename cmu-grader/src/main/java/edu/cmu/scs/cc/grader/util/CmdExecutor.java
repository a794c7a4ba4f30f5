/*
 * Runs a shell command through bash -c in the submission folder, captures its stdout and stderr in
 * memory, trims each to a length cap, and reports problems through the GradeWriter. The one- and
 * two-argument overloads lead into the three-argument execute and supply the current process
 * environment. executeSilently sends stderr only to the log, never to feedback. The result bundles
 * the trimmed output, the error text and the exit code.
 */
package edu.cmu.scs.cc.grader.util;

import edu.cmu.scs.cc.grader.Config;
import edu.cmu.scs.cc.grader.GradeWriter;
import edu.cmu.scs.cc.grader.model.ExecutionResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.commons.exec.environment.EnvironmentUtils;
import org.apache.commons.lang3.StringUtils;

public class CmdExecutor {

  private static final boolean LOG_STDOUT = false;
  private static final boolean LOG_STDERR = true;

  private static final int RUNNER_MISUSE = 2;

  private static final String BASH_SHELL = "bash";
  private static final int CMD_TIMEOUT = 5;  // seconds
  private static final long SEC_TO_MILLIS = 1000L;
  private static final boolean WATCH_DOG = false;

  private static final String OUTPUT = "[OUTPUT]\t";
  private static final String ERROR  = "[ERROR]\t";

  private int bashCMDStreamMaxLength = 1000000;
  private GradeWriter gradeWriter;
  private Config config;

  public CmdExecutor(Config config, GradeWriter gradeWriter)  {
    this.config = config;
    this.gradeWriter = gradeWriter;
  }

  public ExecutionResult executeSilently(String command)
      throws IOException {
    return execute(command, false);
  }

  public ExecutionResult execute(String command, boolean showStdErr)
      throws IOException {
    return execute(command, EnvironmentUtils.getProcEnvironment(), showStdErr);
  }

  public ExecutionResult execute(String command,
                                 Map<String,String> environment,
                                 boolean showStdErr)
      throws IOException {

    CommandLine cmdLine = new CommandLine(BASH_SHELL);
    cmdLine.addArgument("-c");
    // Passing false turns off commons-exec quoting, so the whole command string reaches bash as
    // one -c argument and bash does its own parsing.
    cmdLine.addArgument(command, false);

    Executor executor = new DefaultExecutor();
    executor.setProcessDestroyer(new ShutdownHookProcessDestroyer());

    // With WATCH_DOG false the timeout is -1, which commons-exec treats as no timeout, so commands
    // run until they exit.
    long timeout = WATCH_DOG ? CMD_TIMEOUT * SEC_TO_MILLIS : -1;
    ExecuteWatchdog watchdog = new ExecuteWatchdog(timeout);
    executor.setWatchdog(watchdog);

    executor.setWorkingDirectory(new File(config.getSubmissionFolder()));
    // Only exit code 0 counts as success; any other code makes execute throw ExecuteException, and
    // the catch reads the exit value from it so processing continues.
    executor.setExitValue(0);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    PumpStreamHandler streamHandler = new PumpStreamHandler(out, err);
    executor.setStreamHandler(streamHandler);

    int exitValue;
    try {
      exitValue = executor.execute(cmdLine, environment);
    } catch (ExecuteException e) {
      exitValue = e.getExitValue();
      gradeWriter.writeExceptionTrace(e);
    }

    String outputString = out.toString("UTF-8");
    String errorString = err.toString("UTF-8");

    // Keeps at most the first bashCMDStreamMaxLength characters; under the default, 1,500,000
    // characters of output become the first 1,000,000.
    outputString = StringUtils.left(outputString, bashCMDStreamMaxLength);
    errorString = StringUtils.left(errorString, bashCMDStreamMaxLength);

    if (StringUtils.isNotBlank(errorString)) {
      gradeWriter.writeLogln(ERROR + errorString);
    }

    if (showStdErr && StringUtils.isNotBlank(errorString)) {
      gradeWriter.writeFeedback(ERROR + errorString);
    }

    if (executor.isFailure(exitValue)) {
      gradeWriter.writeLogln(ERROR + "Process finished with exit code "
          + exitValue);
      if (watchdog.killedProcess()) {
        gradeWriter.writeLogln(ERROR + "Timeout after " + CMD_TIMEOUT + "s");
      }
      // Exit code 2 is treated as misuse of the runner script: it is written to feedback and
      // handed to logUnexpectedExceptionAndQuit before any result is returned.
      if (exitValue == RUNNER_MISUSE) {
        gradeWriter.writeFeedbackln(ERROR + "Invalid command of runner.sh with exit code " +
            exitValue);
        gradeWriter.logUnexpectedExceptionAndQuit(
            new RuntimeException("Invalid command of runner.sh with exit code " +
                exitValue)
        );
      }
    }

    return new ExecutionResult(outputString, errorString, exitValue);
  }

  public int getBashCMDStreamMaxLength() {
    return bashCMDStreamMaxLength;
  }

  public void setBashCMDStreamMaxLength(int bashCMDStreamMaxLength) {
    this.bashCMDStreamMaxLength = bashCMDStreamMaxLength;
  }

}
