package edu.cmu.cs.cc.autograding.client.api;

import com.google.gson.Gson;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import edu.cmu.cs.cc.autograding.client.invoker.ApiClient;
import edu.cmu.cs.cc.autograding.client.invoker.ApiException;
import edu.cmu.cs.cc.autograding.client.model.GradingDocument;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The API of the grading document service.
 */
public class GradingDocumentApi {

    /**
     * Sent as the Content-Type of the PUT body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final ApiClient apiClient;

    public GradingDocumentApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Update a grading document: PUT /grading-documents/{docId} with the document as JSON.
     *
     * @param body the grading document
     * @throws ApiException if the service refuses the document or can't be reached
     */
    public void updateGradingDocument(GradingDocument body) throws ApiException {
        // URL-encoding keeps the whole docId in one path segment, with "/" sent as %2F and a space
        // as "+". docId must not be null.
        Request request = new Request.Builder()
                .url(apiClient.getBasePath() + "/grading-documents/"
                        + URLEncoder.encode(body.getDocId(), StandardCharsets.UTF_8))
                .put(RequestBody.create(JSON, new Gson().toJson(body)))
                .build();
        try {
            Response response = apiClient.getHttpClient().newCall(request).execute();
            // The body is closed before the status check, so the connection is released on both
            // paths. Its content is never read.
            response.body().close();
            // Non-2xx replies become ApiException with code and message, and I/O failures are
            // wrapped below.
            if (!response.isSuccessful()) {
                throw new ApiException("HTTP " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            throw new ApiException(e);
        }
    }
}
