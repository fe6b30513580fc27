package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Joiners;
import com.altatix.client.util.Patterns;
import com.google.common.base.Optional;

import java.util.List;

/**
 * Facet parameter of the search and msearch calls. The facet's counts leave out the filters whose
 * tag is among excludeTags; key names the facet in the response, else the field does.
 */
public abstract class FacetParam extends Param {
  private final String field;
  private final List<String> excludeTags;
  private final Optional<String> key;

  FacetParam(String field, List<String> excludeTags, Optional<String> key) {
    this.field = field;
    this.excludeTags = excludeTags;
    this.key = key;
  }

  /**
   * Counts per bucket [start + i * gap, start + (i + 1) * gap) while start + i * gap < end.
   */
  public static FacetParam histogram(String field, List<String> excludeTags, int start, int end,
                                     int gap, Optional<String> key) {
    return new HistogramFacetParam(field, excludeTags, start, end, gap, key);
  }

  /**
   * The minimum and maximum of the field's numeric values.
   */
  public static FacetParam range(String field, List<String> excludeTags, Optional<String> key) {
    return new RangeFacetParam(field, excludeTags, key);
  }

  /**
   * Writes "facet=field=<field>", then "/ex=<tag>,<tag>" when there are tags, then "/key=<key>"
   * when present. All names are checked before anything is appended.
   */
  StringBuilder appendCommonQueryStr(StringBuilder strB) throws InvalidRequestException {
    checkName(field);
    for (String tag : excludeTags) {
      checkName(tag);
    }
    if (key.isPresent()) {
      checkName(key.get());
    }
    strB.append("facet=field=");
    strB.append(field);
    if (!excludeTags.isEmpty()) {
      strB.append("/ex=");
      Joiners.COMMA_JOINER.appendTo(strB, excludeTags);
    }
    if (key.isPresent()) {
      strB.append("/key=");
      strB.append(key.get());
    }
    return strB;
  }

  private static void checkName(String name) throws InvalidRequestException {
    if (!Patterns.FIELD_P.matcher(name).matches()) {
      throw new InvalidRequestException("Invalid field-name found: " + name);
    }
  }
}
