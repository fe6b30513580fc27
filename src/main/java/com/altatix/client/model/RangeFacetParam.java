/*
 * Range facet: only the shared facet text from appendCommonQueryStr plus /type=range, with no
 * bounds of its own, unlike the histogram facet.
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.google.common.base.Optional;

import java.util.List;

class RangeFacetParam extends FacetParam {
  RangeFacetParam(String field, List<String> excludeTags, Optional<String> key) {
    super(field, excludeTags, key);
  }

  StringBuilder appendQueryStr(StringBuilder strB) throws InvalidRequestException {
    appendCommonQueryStr(strB);
    strB.append("/type=range");
    return strB;
  }
}
