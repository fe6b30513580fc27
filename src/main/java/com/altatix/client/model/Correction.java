package com.altatix.client.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A spelling correction that the server proposes for a query.
 */
public class Correction {
  private final String query;

  private Correction(String query) {
    this.query = query;
  }

  /**
   * Reads the "cq" node of a search response, the corrected query text.
   */
  static Correction parseJson(JsonNode cq) {
    return new Correction(cq.asText());
  }

  public String getQuery() {
    return query;
  }
}
