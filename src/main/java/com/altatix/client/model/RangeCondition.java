/*
 * Renders a range filter as field:<open>lower:upper<close>, where each bracket is square when that
 * bound is inclusive and round otherwise; the field name is checked first.
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Patterns;

import javax.annotation.Nullable;

class RangeCondition extends Condition {
  private final String field;
  private final Value lowerBound;
  private final Value upperBound;
  private final boolean lowerBoundInclusive;
  private final boolean upperBoundInclusive;

  /**
   * Either bound may be null to leave that side open, and its text is then omitted; an inclusive
   * lower bound rendering as 10, no upper bound and an exclusive upper end give price:[10:).
   */
  RangeCondition(String field, @Nullable Value lowerBound, @Nullable Value upperBound,
                 boolean lowerBoundInclusive, boolean upperBoundInclusive) {
    this.field = field;
    this.lowerBound = lowerBound;
    this.upperBound = upperBound;
    this.lowerBoundInclusive = lowerBoundInclusive;
    this.upperBoundInclusive = upperBoundInclusive;
  }

  StringBuilder appendQueryStr(StringBuilder strB) throws InvalidRequestException {
    if (!Patterns.FIELD_P.matcher(field).matches()) {
      throw new InvalidRequestException("Invalid field-name found: " + field);
    }
    strB.append(field);
    strB.append(':');
    strB.append(lowerBoundInclusive ? '[' : '(');
    if (lowerBound != null) {
      strB.append(lowerBound.toQueryStr());
    }
    strB.append(':');
    if (upperBound != null) {
      strB.append(upperBound.toQueryStr());
    }
    strB.append(upperBoundInclusive ? ']' : ')');
    return strB;
  }
}
