/*
 * Builds the request path for a single search. Chained setters fill optional fields, and
 * toQueryStr writes them in a fixed order after the URL-encoded query: start, num, fields, sort,
 * filters, facets, group, geo, sid, uid, tqid. A null field leaves that parameter out, while an
 * empty fields or sort list still writes its key with nothing after it.
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Encoders;
import com.altatix.client.util.Joiners;
import com.altatix.client.util.Patterns;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Class representing a altatix Search REST API request (/v1/<instance>/<subject>/search).
 * Most of the methods in this class are meant to be used with the chaining pattern for
 * creating a request.
 */
public class SearchRequest {
  /**
   * The query is the only required part and is fixed at construction.
   */
  private final String query;
  private Integer start = null;
  private Integer num = null;
  private List<String> fields = null;
  private List<SortParam> sortParams = null;
  private List<FilterParam> filterParams = null;
  private List<FacetParam> facetParams = null;
  private GroupParam groupParam = null;
  private GeoParam geoParam = null;
  private String sId = null;
  private String uId = null;
  private String tqId = null;
  private String oqId = null;

  public SearchRequest(String query) {
    this.query = query;
  }

  public SearchRequest withStart(int start) {
    this.start = start;
    return this;
  }

  public SearchRequest withNum(int num) {
    this.num = num;
    return this;
  }

  /**
   * The list-taking setters copy the caller's list into a new ArrayList, so later changes to that
   * list do not reach this request and the add methods can append afterwards.
   */
  public SearchRequest withFields(List<String> fields) {
    this.fields = Lists.newArrayList(fields);
    return this;
  }

  public SearchRequest addField(String field) {
    if (fields == null) {
      fields = Lists.newArrayList();
    }
    fields.add(field);
    return this;
  }

  /**
   * Replaces any earlier sorts with this one alone; addSort appends instead.
   */
  public SearchRequest withSort(SortParam sortParam) {
    this.sortParams = Lists.newArrayList(sortParam);
    return this;
  }

  public SearchRequest withSorts(List<SortParam> sortParams) {
    this.sortParams = Lists.newArrayList(sortParams);
    return this;
  }

  public SearchRequest addSort(SortParam sortParam) {
    if (sortParams == null) {
      sortParams = Lists.newArrayList();
    }
    sortParams.add(sortParam);
    return this;
  }

  public SearchRequest withFilters(List<FilterParam> filterParams) {
    this.filterParams = Lists.newArrayList(filterParams);
    return this;
  }

  public SearchRequest addFilter(FilterParam filterParam) {
    if (filterParams == null) {
      filterParams = Lists.newArrayList();
    }
    filterParams.add(filterParam);
    return this;
  }

  public SearchRequest withFacets(List<FacetParam> facetParams) {
    this.facetParams = Lists.newArrayList(facetParams);
    return this;
  }

  public SearchRequest addFacet(FacetParam facetParam) {
    if (facetParams == null) {
      facetParams = Lists.newArrayList();
    }
    facetParams.add(facetParam);
    return this;
  }

  public SearchRequest withGroup(GroupParam groupParam) {
    this.groupParam = groupParam;
    return this;
  }

  public SearchRequest withGeo(GeoParam geoParam) {
    this.geoParam = geoParam;
    return this;
  }

  public SearchRequest withSId(String sId) {
    this.sId = sId;
    return this;
  }

  public SearchRequest withUId(String uId) {
    this.uId = uId;
    return this;
  }

  public SearchRequest withTqId(String tqId) {
    this.tqId = tqId;
    return this;
  }

  public String toQueryStr(String instanceId, String subject) throws InvalidRequestException {
    // instanceId and subject are placed in the path without encoding, and the q parameter is
    // written first in every case.
    StringBuilder bldr = new StringBuilder("/v1/" + instanceId + "/" + subject + "/search?q=");
    bldr.append(Encoders.urlEncode(query));
    if (start != null) {
      bldr.append("&start=");
      bldr.append(start);
    }
    if (num != null) {
      bldr.append("&num=");
      bldr.append(num);
    }
    if (fields != null) {
      // All names are validated before &fields= is written; fields title and price, if they pass,
      // produce &fields=title,price.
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
      // Sort keys share one &sort= key and are comma-separated, giving for example
      // &sort=price:desc,title:asc.
      boolean comma = false;
      for (SortParam sortParam : sortParams) {
        if (comma) {
          bldr.append(',');
        }
        sortParam.appendQueryStr(bldr);
        comma = true;
      }
    }
    if (filterParams != null) {
      // Filters and facets each get their own '&' here and then write their own key text.
      for (FilterParam filterParam : filterParams) {
        bldr.append('&');
        filterParam.appendQueryStr(bldr);
      }
    }
    if (facetParams != null) {
      for (FacetParam facetParam : facetParams) {
        bldr.append('&');
        facetParam.appendQueryStr(bldr);
      }
    }
    // No separator is added here because GroupParam.appendQueryStr starts its own output with
    // &group=.
    if (groupParam != null) {
      groupParam.appendQueryStr(bldr);
    }
    if (geoParam != null) {
      geoParam.appendQueryStr(bldr);
    }
    // The sid, uid and tqid values are URL-encoded, unlike the numeric start and num.
    if (sId != null) {
      bldr.append("&sid=");
      bldr.append(Encoders.urlEncode(sId));
    }
    if (uId != null) {
      bldr.append("&uid=");
      bldr.append(Encoders.urlEncode(uId));
    }
    if (tqId != null) {
      bldr.append("&tqid=");
      bldr.append(Encoders.urlEncode(tqId));
    }
    return bldr.toString();
  }
}
