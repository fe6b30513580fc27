package com.altatix.client.model;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The facets of a search response, each under its key (else its field).
 */
public class Facets {
  private final JsonNode underlying;

  public Facets(JsonNode underlying) {
    this.underlying = underlying;
  }

  /**
   * @return the bucket counts of a histogram facet, empty when there is no such facet.
   */
  public List<Integer> getHistogram(String key) {
    List<Integer> counts = new ArrayList<Integer>();
    JsonNode facet = underlying.get(key);
    if (facet != null && facet.isArray()) {
      for (JsonNode count : facet) {
        counts.add(count.asInt());
      }
    }
    return counts;
  }

  /**
   * @return the minimum of a range facet, or null when there is none.
   */
  public Value getRangeMin(String key) {
    return rangeBound(key, "min");
  }

  public Value getRangeMax(String key) {
    return rangeBound(key, "max");
  }

  private Value rangeBound(String key, String bound) {
    JsonNode facet = underlying.get(key);
    JsonNode value = facet == null ? null : facet.get(bound);
    return value == null ? null : new Value(value);
  }
}
