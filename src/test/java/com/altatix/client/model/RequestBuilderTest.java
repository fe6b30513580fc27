/*
 * Builds request objects and checks their query strings without any server. One test pins the
 * exact order and encoding of every search part, one the vrec string, and one checks that invalid
 * names and empty requests throw InvalidRequestException from toQueryStr.
 */
package com.altatix.client.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.altatix.client.InvalidRequestException;
import com.google.common.base.Optional;

import java.util.Collections;

import org.junit.Test;

public class RequestBuilderTest {
  @Test
  public void searchRequestWritesEveryPartInOrder() throws Exception {
    SearchRequest request = new SearchRequest("red shoe").withStart(10).withNum(5)
        .addField("id").addField("title")
        .withSort(new SortParam("price", SortParam.Order.ASC))
        .addFilter(FilterParam.notEquals("brand", new Value("acme co")))
        .addFilter(FilterParam.range("price", new Value(10), null, false, true))
        .addFilter(FilterParam.range("size", new Value(1), new Value(5), true, false).withTag("sz"))
        .addFacet(FacetParam.histogram("price", Collections.singletonList("sz"), 0, 100, 10,
            Optional.of("p")))
        .addFacet(FacetParam.range("size", Collections.<String>emptyList(),
            Optional.<String>absent()))
        .withGroup(new GroupParam("brand", 2))
        .withGeo(new GeoParam("loc", 40.5, -74.25, 10))
        .withSId("s 1").withUId("u1").withTqId("t1");

    // Spaces are URL-encoded as '+' ("acme co", "s 1"), an open bound is left empty as in (10:],
    // and the exclusive upper bound of size gives [1:5). The range facet has no key, so none is
    // written, and distanceKm is a double, so 10 becomes 10.0.
    assertEquals("/v1/a.b.c/products/search?q=red+shoe&start=10&num=5&fields=id,title"
            + "&sort=price:asc&filter=brand:!acme+co&filter=price:(10:]&filter=size:[1:5)/tag=sz"
            + "&facet=field=price/ex=sz/key=p/type=hist/range=[0:100:10]"
            + "&facet=field=size/type=range&group=field=brand/num=2"
            + "&geo=field=loc/pt=40.5,-74.25/d=10.0&sid=s+1&uid=u1&tqid=t1",
        request.toQueryStr("a.b.c", "products"));
  }

  @Test
  public void vrecRequestEncodesTheId() throws Exception {
    // The id "red 1" is encoded to red+1.
    assertEquals("/v1/a.b.c/products/vrec?id=red+1&num=2",
        new VRecRequest("red 1").withNum(2).toQueryStr("a.b.c", "products"));
  }

  @Test
  public void invalidRequestsAreRefusedBeforeSending() {
    // The space in "bad name" fails the field-name pattern, as the '-' in "bad-tag" does below.
    assertThrows(InvalidRequestException.class, () -> new SearchRequest("x")
        .addSort(new SortParam("bad name", SortParam.Order.ASC)).toQueryStr("a.b.c", "products"));
    assertThrows(InvalidRequestException.class, () -> new SearchRequest("x")
        .addFilter(FilterParam.notEquals("brand", new Value("a")).withTag("bad-tag"))
        .toQueryStr("a.b.c", "products"));
    // An msearch without query components and an upload without documents are refused as well.
    assertThrows(InvalidRequestException.class,
        () -> new MSearchRequest().toQueryStr("a.b.c", "products"));
    assertThrows(InvalidRequestException.class,
        () -> new UploadRequest().toQueryStr("add", "a.b", "user", "token"));
  }
}
