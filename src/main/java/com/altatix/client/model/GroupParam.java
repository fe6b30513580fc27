/*
 * Serializes a grouping request into the search query string: appendQueryStr checks the field name
 * against Patterns.FIELD_P before anything is appended, then writes the field, an optional result
 * count and an optional list of sort keys, each rendered by SortParam.appendQueryStr. The four
 * constructors differ only in which of num and sortParams they fill; an unset one becomes
 * Optional.absent() or an empty list, and then nothing is written for it.
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Patterns;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;

/**
 * Parameter supported by altatix /v1/<instance>/<subject>/search endpoints. For
 * details see altatix API documentation.
 */
public class GroupParam extends Param {

  private final String field;
  private final Optional<Integer> num;
  private final List<SortParam> sortParams;

  public GroupParam(String field) {
    this.field = field;
    this.num = Optional.absent();
    this.sortParams = Collections.emptyList();
  }

  public GroupParam(String field, int num) {
    this.field = field;
    this.num = Optional.of(num);
    this.sortParams = Collections.emptyList();
  }

  public GroupParam(String field, List<SortParam> sortParams) {
    this.field = field;
    this.num = Optional.absent();
    this.sortParams = sortParams;
  }

  public GroupParam(String field, int num, List<SortParam> sortParams) {
    this.field = field;
    this.num = Optional.of(num);
    this.sortParams = sortParams;
  }

  /**
   * Output begins with its own '&', so callers append it without adding a separator; for field
   * brand, num 3 and one ascending sort on price it yields
   * &group=field=brand/num=3/sort=price:asc.
   */
  StringBuilder appendQueryStr(StringBuilder strB) throws InvalidRequestException {
    if (!Patterns.FIELD_P.matcher(field).matches()) {
      throw new InvalidRequestException("Invalid field-name found: " + field);
    }
    strB.append("&group=");
    strB.append("field=");
    strB.append(field);

    if (num.isPresent()) {
      strB.append("/num=");
      strB.append(num.get());
    }

    if (sortParams.size() > 0) {
      strB.append("/sort=");
      boolean comma = false;
      for (SortParam sortParam : sortParams) {
        if (comma) {
          strB.append(',');
        }
        sortParam.appendQueryStr(strB);
        comma = true;
      }
    }
    return strB;
  }
}
