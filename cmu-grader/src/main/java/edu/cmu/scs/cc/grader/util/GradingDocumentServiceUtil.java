/*
 * Sends one student's score, feedback and log to the grading document service as a single
 * GradingDocument update through the generated API client, whose HTTP timeouts are set once in the
 * constructor.
 */
package edu.cmu.scs.cc.grader.util;

import edu.cmu.cs.cc.autograding.client.api.GradingDocumentApi;
import edu.cmu.cs.cc.autograding.client.invoker.ApiClient;
import edu.cmu.cs.cc.autograding.client.invoker.ApiException;
import edu.cmu.cs.cc.autograding.client.model.GradingDocument;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class to update grades to the grading document service directly
 *
 */

public class GradingDocumentServiceUtil {

  private static final Logger log = LoggerFactory
      .getLogger(GradingDocumentServiceUtil.class);

  private GradingDocumentApi gradingDocumentApi;

  private static final int connectTimeout = 60;
  private static final int readTimeout = 120;

  public GradingDocumentServiceUtil() {
    ApiClient client = new ApiClient();
    // Allows 60 seconds to connect and 120 seconds to read a response before the call fails.
    client.getHttpClient().setConnectTimeout(connectTimeout, TimeUnit.SECONDS);
    client.getHttpClient().setReadTimeout(readTimeout, TimeUnit.SECONDS);
    this.gradingDocumentApi = new GradingDocumentApi(client);
  }

  public void updateGradingDocument(String docId,
                                    String tpzUsername,
                                    StringBuffer feedback,
                                    StringBuffer log,
                                    HashMap<String, Comparable> score) {
    GradingDocument update = new GradingDocument();
    update.setDocId(docId);
    update.setLmsUserName(tpzUsername);
    HashMap<String, String> scoreMap = new LinkedHashMap<>();
    // copy the scores as strings, keeping the first value for a key
    score.forEach((key, value) -> {
      scoreMap.merge(key, value.toString(),
          (oldValue, newValue) -> oldValue);
    });
    update.setScore(scoreMap);
    // Each buffer becomes one list entry per line; split drops trailing empty strings, so "a\nb\n"
    // gives [a, b], while an empty buffer gives a single empty entry.
    update.setFeedback(Arrays.asList(feedback.toString().split("\n")));
    update.setLog(Arrays.asList(log.toString().split("\n")));
    try {
      this.gradingDocumentApi.updateGradingDocument(update);
    } catch (ApiException e) {
      GradingDocumentServiceUtil.log.error("Error occured while updating Grading Document", e);
      throw new IllegalStateException("The grading document was not updated", e);
    }
  }
}
