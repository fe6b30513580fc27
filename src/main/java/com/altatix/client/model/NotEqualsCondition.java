/*
 * Renders a not-equal filter condition as field:! followed by the value's own query text, after
 * rejecting with InvalidRequestException a field name that fails Patterns.FIELD_P.
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Patterns;

class NotEqualsCondition extends Condition {
  private final String field;
  private final Value value;

  NotEqualsCondition(String field, Value value) {
    this.field = field;
    this.value = value;
  }

  StringBuilder appendQueryStr(StringBuilder strB) throws InvalidRequestException {
    if (!Patterns.FIELD_P.matcher(field).matches()) {
      throw new InvalidRequestException("Invalid field-name found: " + field);
    }
    strB.append(field);
    strB.append(":!");
    strB.append(value.toQueryStr());
    return strB;
  }
}
