package edu.cmu.cs.cc.autograding.client.invoker;

/**
 * The failure of a call to the grading document service.
 */
public class ApiException extends Exception {

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    /**
     * Get the HTTP status code of the response.
     *
     * @return the status code, or 0 when the service did not answer
     */
    public int getCode() {
        return code;
    }
}
