import edu.cmu.scs.cc.grader.model.ExecutionResult;

import java.io.IOException;

/**
 * Runs the shell commands of the Task graders.
 */
public interface ICmdExecutor {
    /**
     * Runs a command, showing none of its output to the student.
     *
     * @param command the command
     * @return the result of the command
     * @throws IOException if the command can't run
     */
    ExecutionResult executeSilently(String command) throws IOException;
}
