package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Patterns;

/**
 * Parameter supported by altatix Search API for controlling the sorting of the
 * results. For details see altatix API documentation.
 */
public class SortParam extends Param {

  public enum Order {
    ASC, DESC
  }

  private final String field;
  private final SortParam.Order order;

  public SortParam(String field, SortParam.Order order) {
    this.field = field;
    this.order = order;
  }

  /**
   * Writes "field:asc" or "field:desc", with the enum name lowercased. The field is validated
   * first, so nothing is appended on failure. A null order throws NullPointerException here.
   */
  StringBuilder appendQueryStr(StringBuilder strB) throws InvalidRequestException {
    if (!Patterns.FIELD_P.matcher(field).matches()) {
      throw new InvalidRequestException("Invalid field-name found: " + field);
    }
    strB.append(field);
    strB.append(":");
    strB.append(order.name().toLowerCase());
    return strB;
  }
}
