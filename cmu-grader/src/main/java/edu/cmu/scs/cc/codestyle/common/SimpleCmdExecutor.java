package edu.cmu.scs.cc.codestyle.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Runs a shell command and gives its standard output.
 */
public class SimpleCmdExecutor {
    private static Logger logger = Logger.getLogger("root");

    private SimpleCmdExecutor() {}

    /**
     * Runs the command with bash.
     *
     * @param command the command
     * @return the standard output, empty when the command could not run or is not found
     */
    public static String execute(String command) {
        try {
            // Standard error is thrown away, so it cannot fill its pipe and stall the tool, and it
            // never mixes into the output the checkers parse.
            Process process = new ProcessBuilder("bash", "-c", command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (InputStream out = process.getInputStream()) {
                // Output is read to the end before waitFor. Waiting first could block forever once
                // the tool fills the pipe.
                String output = new String(out.readAllBytes(), StandardCharsets.UTF_8);
                // The exit status is not checked, so a tool that exits non-zero on finding issues
                // still has its output used.
                process.waitFor();
                return output;
            }
        } catch (IOException e) {
            logger.error(String.format("Failed to run: %s, e: %s", command, e));
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The method then returns empty output.
            Thread.currentThread().interrupt();
        }
        return "";
    }
}
