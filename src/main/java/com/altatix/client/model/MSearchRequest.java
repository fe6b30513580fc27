/*
 * Builds the request path for a multi-query search, where each QueryComponent carries its own
 * query text and filters. Setters change this object and return it for chaining, and toQueryStr
 * reads all fields once and writes them in a fixed order: query components, start, num, fields,
 * sort, facets, sid, uid. A null field leaves that parameter out, but a non-null empty list still
 * writes its key, such as &sort= with nothing after it.
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Encoders;
import com.altatix.client.util.Joiners;
import com.altatix.client.util.Patterns;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Class representing a altatix Msearch REST API request (/v1/<instance>/<subject>/msearch).
 * Accepts a list of query components (at least one query component is required). Note that the
 * subject cannot be specified in the request body and is included with the instance in the
 * API endpoint (in the method toQueryStr).
 *
 * This class uses the chaining pattern for creating a request.
 */
public class MSearchRequest {
  /**
   * Starts as an empty list so addQC works at once; withQCs stores the caller's list reference
   * itself, so later addQC calls append to that same list.
   */
  private List<QueryComponent> qcs = Lists.newArrayList();
  private Integer start = null;
  private Integer num = null;
  private List<String> fields = null;
  private List<SortParam> sortParams = null;
  private List<FacetParam> facetParams = null;
  private String sId = null;
  private String uId = null;

  public MSearchRequest withQCs(List<QueryComponent> qcs) {
    this.qcs = qcs;
    return this;
  }

  public MSearchRequest addQC(QueryComponent qc) {
    if (qcs == null) {
      qcs = Lists.newArrayList();
    }
    qcs.add(qc);
    return this;
  }

  public MSearchRequest withStart(int start) {
    this.start = start;
    return this;
  }

  public MSearchRequest withNum(int num) {
    this.num = num;
    return this;
  }

  public MSearchRequest withFields(List<String> fields) {
    this.fields = fields;
    return this;
  }

  public MSearchRequest addField(String field) {
    if (fields == null) {
      fields = Lists.newArrayList();
    }
    fields.add(field);
    return this;
  }

  public MSearchRequest withSort(List<SortParam> sortParams) {
    this.sortParams = sortParams;
    return this;
  }

  public MSearchRequest addSort(SortParam sortParam) {
    if (sortParams == null) {
      sortParams = Lists.newArrayList();
    }
    sortParams.add(sortParam);
    return this;
  }

  public MSearchRequest withFacets(List<FacetParam> facetParams) {
    this.facetParams = facetParams;
    return this;
  }

  public MSearchRequest addFacet(FacetParam facetParam) {
    if (facetParams == null) {
      facetParams = Lists.newArrayList();
    }
    facetParams.add(facetParam);
    return this;
  }

  public MSearchRequest withSId(String sId) {
    this.sId = sId;
    return this;
  }

  public MSearchRequest withUId(String uId) {
    this.uId = uId;
    return this;
  }

  public String toQueryStr(String instanceId, String subject) throws InvalidRequestException {
    // At least one query component is required; an empty list is rejected before any text is
    // built.
    if (qcs.isEmpty()) {
      throw new InvalidRequestException("");
    }
    // instanceId and subject go into the path as given, without URL-encoding.
    StringBuilder bldr = new StringBuilder("/v1/" + instanceId + "/" + subject + "/msearch?");
    // The first component follows '?' directly and later ones are joined by '&', so two components
    // give msearch?qc=q=...&qc=q=..., each q value URL-encoded by QueryComponent.
    boolean ampersand = false;
    for (QueryComponent qc : qcs) {
      if (ampersand) {
        bldr.append('&');
      }
      ampersand = true;
      qc.appendQueryStr(bldr);
    }
    if (start != null) {
      bldr.append("&start=");
      bldr.append(start);
    }
    if (num != null) {
      bldr.append("&num=");
      bldr.append(num);
    }
    if (fields != null) {
      // Every field name is checked before &fields= is written, so one bad name throws without
      // writing a partial list; the names are then joined with commas.
      for (String field : fields) {
        if (!Patterns.FIELD_P.matcher(field).matches()) {
          throw new InvalidRequestException("Invalid field-name found: " + field);
        }
      }
      bldr.append("&fields=");
      Joiners.COMMA_JOINER.appendTo(bldr, fields);
    }
    if (sortParams != null) {
      bldr.append("&sort=");
      boolean comma = false;
      for (SortParam sortParam : sortParams) {
        if (comma) {
          bldr.append(',');
        }
        sortParam.appendQueryStr(bldr);
        comma = true;
      }
    }
    if (facetParams != null) {
      // Each facet writes only its own text, so the '&' in front of it is added here.
      for (FacetParam facetParam : facetParams) {
        bldr.append('&');
        facetParam.appendQueryStr(bldr);
      }
    }
    if (sId != null) {
      bldr.append("&sid=");
      bldr.append(Encoders.urlEncode(sId));
    }
    if (uId != null) {
      bldr.append("&uid=");
      bldr.append(Encoders.urlEncode(uId));
    }
    return bldr.toString();
  }
}
