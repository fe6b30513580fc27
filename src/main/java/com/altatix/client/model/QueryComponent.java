/*
 * One query within a multi-search: its text is URL-encoded after qc=q=, and each filter follows a
 * // separator, so a query with two filters gives qc=q=<query>//<filter1>//<filter2>. The
 * one-argument constructor uses an empty filter list, which adds nothing.
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Encoders;

import java.util.Collections;
import java.util.List;

public class QueryComponent {
  private final String query;
  private final List<FilterParam> filters;

  public QueryComponent(String query, List<FilterParam> filters) {
    this.query = query;
    this.filters = filters;
  }

  public QueryComponent(String query) {
    this.query = query;
    this.filters = Collections.emptyList();
  }

  StringBuilder appendQueryStr(StringBuilder strB)
      throws InvalidRequestException {
    strB.append("qc=");
    strB.append("q=");
    strB.append(Encoders.urlEncode(query));
    for (FilterParam filter : filters) {
      strB.append("//");
      filter.appendQueryStr(strB);
    }
    return strB;
  }
}
