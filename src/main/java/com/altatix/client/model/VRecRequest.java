/*
 * Builds the query path for a vrec call about one item id, with an optional count, field list,
 * filters, grouping and sid/uid values. Each setter stores its argument and returns this, and
 * addField and addFilter create their list on first use. toQueryStr then appends each part that is
 * set in a fixed order: id, num, fields, filters, group, sid, uid.
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Encoders;
import com.altatix.client.util.Joiners;
import com.altatix.client.util.Patterns;
import com.google.common.collect.Lists;

import java.util.List;

public class VRecRequest {
  private final String id;

  /**
   * A null field means the matching parameter is left out of the query.
   */
  private Integer num = null;
  private List<String> fields = null;
  private List<FilterParam> filterParams = null;
  private GroupParam groupParam = null;
  private String sId = null;
  private String uId = null;

  public VRecRequest(String id) {
    this.id = id;
  }

  public VRecRequest withNum(Integer num) {
    this.num = num;
    return this;
  }

  public VRecRequest withFields(List<String> fields) {
    // The caller's list is kept rather than copied, so a later addField appends to that same list.
    this.fields = fields;
    return this;
  }

  public VRecRequest addField(String field) {
    if (this.fields == null) {
      this.fields = Lists.newArrayList();
    }
    this.fields.add(field);
    return this;
  }

  public VRecRequest withFilters(List<FilterParam> params) {
    this.filterParams = params;
    return this;
  }

  public VRecRequest addFilter(FilterParam param) {
    if (this.filterParams == null) {
      this.filterParams = Lists.newArrayList();
    }
    this.filterParams.add(param);
    return this;
  }

  public VRecRequest withGroup(GroupParam group) {
    this.groupParam = group;
    return this;
  }

  public VRecRequest withSId(String sId) {
    this.sId = sId;
    return this;
  }

  public VRecRequest withUId(String uId) {
    this.uId = uId;
    return this;
  }

  /**
   * Of the parts written here, only id, sid and uid go through Encoders.urlEncode.
   */
  public String toQueryStr(String instanceId, String subject) throws InvalidRequestException {
    StringBuilder qBuilder = new StringBuilder("/v1/" +
        instanceId + "/" + subject + "/vrec?id=");

    qBuilder.append(Encoders.urlEncode(this.id));

    if (this.num != null) {
      qBuilder.append("&num=");
      qBuilder.append(this.num);
    }

    if (this.fields != null) {
      for (String field : this.fields) {
        // Every name is checked before any are written, so one name that does not match FIELD_P
        // rejects the whole request.
        if (!Patterns.FIELD_P.matcher(field).matches()) {
          throw new InvalidRequestException("Invalid field-name found: " + field);
        }
      }
      // The &fields= key is written even when the list is empty.
      qBuilder.append("&fields=");
      Joiners.COMMA_JOINER.appendTo(qBuilder, this.fields);
    }

    if (this.filterParams != null) {
      for (FilterParam param : this.filterParams) {
        // This loop writes the '&' before each filter's own text.
        qBuilder.append('&');
        param.appendQueryStr(qBuilder);
      }
    }

    if (this.groupParam != null) {
      groupParam.appendQueryStr(qBuilder);
    }

    if (sId != null) {
      qBuilder.append("&sid=");
      qBuilder.append(Encoders.urlEncode(sId));
    }

    if (uId != null) {
      qBuilder.append("&uid=");
      qBuilder.append(Encoders.urlEncode(uId));
    }

    return qBuilder.toString();
  }


}
