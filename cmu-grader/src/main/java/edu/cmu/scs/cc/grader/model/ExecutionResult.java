/*
 * Holds a process's standard output, standard error and exit code, and Lombok rejects null text.
 */
package edu.cmu.scs.cc.grader.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

@Data
@AllArgsConstructor
public class ExecutionResult {
    @NonNull private String stdOut;
    @NonNull private String stdErr;
    private int exitValue;
}
