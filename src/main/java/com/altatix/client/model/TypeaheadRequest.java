/*
 * Builds the path for a typeahead request: the URL-encoded query is always written, then num, sid
 * and uid only when set, with sid and uid URL-encoded. Setters return this object for chaining.
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Encoders;

/**
 * Class representing a altatix typeahead REST API request (/v1/<instance>/<subject>/typeahead).
 * Minimal request consists simply of a string corresponding to the query string.
 */
public class TypeaheadRequest {
  private final String query;
  private Integer num = null;
  private String sId = null;
  private String uId = null;

  public TypeaheadRequest(String query) {
    this.query = query;
  }

  /**
   * num is an Integer, so passing null clears an earlier value and leaves &num= out.
   */
  public TypeaheadRequest withNum(Integer num) {
    this.num = num;
    return this;
  }

  public TypeaheadRequest withSId(String sId) {
    this.sId = sId;
    return this;
  }

  public TypeaheadRequest withUId(String uId) {
    this.uId = uId;
    return this;
  }

  public String toQueryStr(String instanceId, String subject) throws InvalidRequestException {
    // instanceId and subject are inserted unencoded; for num 5 the result looks like
    // /v1/<instance>/<subject>/typeahead?q=<query>&num=5.
    StringBuilder strB =
            new StringBuilder("/v1/" + instanceId + "/" + subject + "/typeahead?q=");
    strB.append(Encoders.urlEncode(query));
    if (num != null) {
      strB.append("&num=");
      strB.append(num);
    }
    if (sId != null) {
      strB.append("&sid=");
      strB.append(Encoders.urlEncode(sId));
    }
    if (uId != null) {
      strB.append("&uid=");
      strB.append(Encoders.urlEncode(uId));
    }
    return strB.toString();
  }
}
