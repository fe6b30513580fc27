/*
 * Histogram facet: after the shared facet text from appendCommonQueryStr it adds /type=hist and
 * the bounds and bucket width, written as given, so start 0, end 100 and gap 10 give
 * /type=hist/range=[0:100:10].
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.google.common.base.Optional;

import java.util.List;

class HistogramFacetParam extends FacetParam {
  private final int start;
  private final int end;
  private final int gap;

  HistogramFacetParam(
      String field, List<String> excludeTags, int start, int end, int gap, Optional<String> key) {
    super(field, excludeTags, key);
    this.start = start;
    this.end = end;
    this.gap = gap;
  }

  StringBuilder appendQueryStr(StringBuilder strB) throws InvalidRequestException {
    appendCommonQueryStr(strB);

    strB.append("/type=hist");

    strB.append("/range=");
    strB.append('[');
    strB.append(start);
    strB.append(':');
    strB.append(end);
    strB.append(':');
    strB.append(gap);
    strB.append(']');

    return strB;
  }
}
