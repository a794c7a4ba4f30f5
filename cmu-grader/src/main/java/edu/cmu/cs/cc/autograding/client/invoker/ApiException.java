package edu.cmu.cs.cc.autograding.client.invoker;

/**
 * The failure of a call to the grading document service.
 */
public class ApiException extends Exception {

    /**
     * Carries either an HTTP status message or the underlying I/O failure.
     */
    public ApiException(String message) {
        super(message);
    }

    public ApiException(Throwable cause) {
        super(cause);
    }
}
