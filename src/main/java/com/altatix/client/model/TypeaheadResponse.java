/*
 * Turns an HTTP reply from the typeahead call into a result holding a hit count, the hit strings
 * and an optional query id. build reads the status: 0 or 200 leads to parsing the UTF-8 body as
 * JSON, and any other code goes to the private constructor, which hands the reply to the parent
 * class. A body that cannot be read, or that lacks results.numfound or results.hits, yields an
 * unsuccessful result with a message instead of an exception. The public constructors chain down
 * to the seven-argument one, filling absent parts with zero, an empty list and a null id.
 */
package com.altatix.client.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Charsets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jboss.netty.handler.codec.http.HttpResponse;

public class TypeaheadResponse extends Response {
  private final int numFound;
  private final List<String> hits;
  private final String queryId;

  public static TypeaheadResponse build(HttpResponse httpResponse) {
    int statusCode = httpResponse.getStatus().getCode();

    // A status of 0 takes the same parsing path as 200, and every other code skips parsing.
    if(statusCode == 0 || statusCode == 200) {
      String rawResponseStr;
      JsonNode jsonBody;
      try {
        rawResponseStr = httpResponse.getContent().toString(Charsets.UTF_8);
        jsonBody = Document.Reader.readValue(rawResponseStr);
      } catch(Exception ex)  {
        // Any exception from decoding or JSON reading lands here, and the raw text is not passed
        // on, so the raw response becomes the empty string through the three-argument constructor.
        return new TypeaheadResponse(false, statusCode, "Error in response: invalid JSON format");
      }

      JsonNode resultsNode = jsonBody.get("results");
      // All three keys must be present; otherwise the result is unsuccessful but still keeps the
      // raw body.
      if (resultsNode == null || resultsNode.get("numfound") == null || resultsNode.get("hits") == null) {
        return new TypeaheadResponse(false, statusCode, "Error in response: invalid format", rawResponseStr);
      }

      // The count is taken from the server as given and is not checked against the number of hits
      // collected below.
      int numFound = resultsNode.get("numfound").asInt();

      List<String> hits = new ArrayList<String>(resultsNode.get("hits").size());
      Iterator<JsonNode> hitIter = resultsNode.get("hits").elements();
      while(hitIter.hasNext()) {
        JsonNode hitJson = hitIter.next();
        // Only each hit's value field is kept, in its text form, so a hit {"value": 5} adds "5".
        hits.add(hitJson.get("value").asText());
      }

      String queryId = null;
      // qId wins when both keys are present; with neither, the id stays null and hasQueryId
      // returns false.
      if (jsonBody.get("qId") != null) {
        queryId = jsonBody.get("qId").asText();
      } else if (jsonBody.get("qid") != null) {
        // Fall back to the lower-case key
        queryId = jsonBody.get("qid").asText();
      }

      return new TypeaheadResponse(true, statusCode, "", rawResponseStr, numFound, hits, queryId);
    } else {
      return new TypeaheadResponse(httpResponse);
    }
  }

  public TypeaheadResponse(boolean success, int statusCode, String message, String rawResponse, int numFound, List<String> hits, String queryId) {
    super(success, statusCode, message, rawResponse);
    this.numFound = numFound;
    this.hits = hits;
    this.queryId = queryId;
  }

  public TypeaheadResponse(boolean success, int statusCode, String message, String rawResponse) {
    this(success, statusCode, message, rawResponse, 0, Collections.<String> emptyList(), null);
  }

  public TypeaheadResponse(boolean success, int statusCode, String message) {
    this(success, statusCode, message, "");
  }

  /**
   * -1 stands in as the status code when the caller gives none.
   */
  public TypeaheadResponse(boolean success, String message) {
    this(success, -1, message);
  }

  /**
   * Reached only from build for codes other than 0 and 200.
   */
  private TypeaheadResponse(HttpResponse response) {
    super(response);
    this.numFound = 0;
    this.hits = Collections.<String> emptyList();
    this.queryId = null;
  }

  public int getNumFound() {
    return numFound;
  }

  public List<String> getHits() {
    return hits;
  }

  public String getQueryId() {
    return queryId;
  }

  public boolean hasQueryId() {
    return queryId != null;
  }
}
