package edu.cmu.cs.cc.autograding.client.invoker;

import com.squareup.okhttp.OkHttpClient;

/**
 * The HTTP client of the grading document service.
 * The service's address is read from the environment variable AGS_V2_BASE_PATH.
 */
public class ApiClient {

    private static final String BASE_PATH_ENV = "AGS_V2_BASE_PATH";
    private static final String DEFAULT_BASE_PATH = "http://localhost:8090";

    /**
     * Read once per instance. When the variable is unset the local default is used, but an empty
     * value is used as it is.
     */
    private final String basePath = System.getenv().getOrDefault(BASE_PATH_ENV, DEFAULT_BASE_PATH);
    /**
     * Each ApiClient owns its own OkHttpClient.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Get the base path of the service.
     *
     * @return the base path, such as http://localhost:8090
     */
    public String getBasePath() {
        return basePath;
    }

    /**
     * Get the HTTP client.
     *
     * @return the HTTP client
     */
    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
