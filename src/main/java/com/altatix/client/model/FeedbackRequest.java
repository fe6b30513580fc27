package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Encoders;

/**
 * Class representing a altatix feedback REST API request (/v1/<instance>/<subject>/feedback):
 * the document id that the user chose from the results of the query with id qId.
 */
public class FeedbackRequest {
  private final String qId;
  private final String id;

  public FeedbackRequest(String qId, String id) {
    this.qId = qId;
    this.id = id;
  }

  public String toQueryStr(String instanceId, String subject) throws InvalidRequestException {
    return "/v1/" + instanceId + "/" + subject + "/feedback?qid=" + Encoders.urlEncode(qId)
        + "&id=" + Encoders.urlEncode(id);
  }
}
