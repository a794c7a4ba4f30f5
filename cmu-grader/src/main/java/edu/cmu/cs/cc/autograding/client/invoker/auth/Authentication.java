package edu.cmu.cs.cc.autograding.client.invoker.auth;

import edu.cmu.cs.cc.autograding.client.invoker.Pair;

import java.util.List;
import java.util.Map;

/**
 * Credentials take effect only by mutating the passed query list and header map.
 */
public interface Authentication {
    /**
     * Apply authentication settings to header and query params.
     *
     * @param queryParams List of query parameters
     * @param headerParams Map of header parameters
     */
    void applyToParams(List<Pair> queryParams, Map<String, String> headerParams);
}
