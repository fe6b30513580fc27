package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Patterns;
import com.google.common.base.Optional;

import javax.annotation.Nullable;

/**
 * Filter parameter of the search and vrec calls, and of msearch's query components. A tagged
 * filter can be left out of a facet's counts through the facet's exclude tags.
 */
public class FilterParam extends Param {
  private final Expression expression;
  private final Optional<String> tag;

  private FilterParam(Expression expression, Optional<String> tag) {
    this.expression = expression;
    this.tag = tag;
  }

  /**
   * Keeps the documents whose field is not equal to value (for an array, holds no equal element).
   */
  public static FilterParam notEquals(String field, Value value) {
    return new FilterParam(
        new SimpleExpression(new NotEqualsCondition(field, value)), Optional.<String>absent());
  }

  /**
   * Keeps the documents whose field lies between the bounds. A null bound leaves that side open.
   */
  public static FilterParam range(String field, @Nullable Value lowerBound,
                                  @Nullable Value upperBound, boolean lowerBoundInclusive,
                                  boolean upperBoundInclusive) {
    return new FilterParam(new SimpleExpression(new RangeCondition(field, lowerBound, upperBound,
        lowerBoundInclusive, upperBoundInclusive)), Optional.<String>absent());
  }

  /**
   * Returns a copy of this filter carrying the tag.
   */
  public FilterParam withTag(String tag) {
    return new FilterParam(expression, Optional.of(tag));
  }

  /**
   * Writes "filter=<expression>", then "/tag=<tag>" when tagged. The tag is checked first.
   */
  StringBuilder appendQueryStr(StringBuilder strB) throws InvalidRequestException {
    if (tag.isPresent() && !Patterns.FIELD_P.matcher(tag.get()).matches()) {
      throw new InvalidRequestException("Invalid tag found: " + tag.get());
    }
    strB.append("filter=");
    expression.appendQueryStr(strB);
    if (tag.isPresent()) {
      strB.append("/tag=");
      strB.append(tag.get());
    }
    return strB;
  }
}
