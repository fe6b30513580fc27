/*
 * Exercises every Client and UploadClient call against the service that StandIn.start runs in this
 * JVM. @BeforeClass starts it and uploads five products once, and all tests share them, so a test
 * that writes uses its own subject ("notes", "async") to leave the product hits unchanged.
 * @AfterClass stops the service.
 */
package com.altatix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.altatix.client.model.DeleteRequest;
import com.altatix.client.model.Document;
import com.altatix.client.model.FacetParam;
import com.altatix.client.model.FeedbackResponse;
import com.altatix.client.model.FeedbackRequest;
import com.altatix.client.model.FilterParam;
import com.altatix.client.model.GeoParam;
import com.altatix.client.model.GroupParam;
import com.altatix.client.model.MSearchRequest;
import com.altatix.client.model.QueryComponent;
import com.altatix.client.model.SearchRequest;
import com.altatix.client.model.SearchResponse;
import com.altatix.client.model.SortParam;
import com.altatix.client.model.TypeaheadRequest;
import com.altatix.client.model.UploadRequest;
import com.altatix.client.model.UploadResponse;
import com.altatix.client.model.VRecRequest;
import com.altatix.client.model.Value;
import com.google.common.base.Optional;
import com.twitter.util.Await;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;

/**
 * Each job through Client and UploadClient against the stand-in service, started in this JVM.
 */
public class ClientTest {
  private static final String INSTANCE = "acme.test.shop";
  /**
   * Empty exclude-tag list for facets that should count under every filter.
   */
  private static final List<String> NONE = Collections.emptyList();
  private static StandIn standIn;
  private static UploadClient uploadClient;
  private static Client client;

  @BeforeClass
  public static void startStandInAndUpload() throws Exception {
    standIn = StandIn.start("user", "token");
    uploadClient = new UploadClient("localhost", "user", "token", INSTANCE);
    client = new Client("localhost", INSTANCE);
    UploadResponse added = uploadClient.add(new UploadRequest()
        .addDoc(product("p1", "Red running shoe", "acme", 60, "40.71,-74.00"))
        .addDoc(product("p2", "Blue running shoe", "acme", 85, "40.73,-73.99"))
        .addDoc(product("p3", "Trail running shoe shoe", "peak", 120, "51.50,-0.12"))
        .addDoc(product("p4", "Running cap", "peak", 25, "40.70,-74.01"))
        .addDoc(product("p5", "Wool socks", "knit", 10, "48.85,2.35")));
    assertTrue(added.getMessage(), added.getSuccess());
  }

  @AfterClass
  public static void stopStandIn() {
    standIn.stop();
  }

  private static Document product(String id, String title, String brand, int price, String loc) {
    return new Document().set("id", new Value(id)).set("title", new Value(title))
        .set("brand", new Value(brand)).set("price", new Value(price)).set("loc", new Value(loc));
  }

  /**
   * Asserts success first, with the server's message as failure text, so a failed call reports why
   * instead of only showing an empty id list.
   */
  private static List<String> ids(SearchResponse response) {
    assertTrue(response.getMessage(), response.getSuccess());
    List<String> ids = new ArrayList<>();
    for (Document hit : response.getHits()) {
      ids.add(hit.get("id").asString());
    }
    return ids;
  }

  @Test
  public void search() {
    // "running shoe" matches p1, p2 and p3; brand not peak drops p3, and both remaining prices
    // pass the 50-or-more bound. Sorted by price descending they are p2, p1, so start 1 with num 1
    // returns p1 while numFound still counts 2.
    SearchResponse page = client.search(new SearchRequest("running shoe")
        .addFilter(FilterParam.notEquals("brand", new Value("peak")))
        .addFilter(FilterParam.range("price", new Value(50), null, true, true))
        .withSort(new SortParam("price", SortParam.Order.DESC))
        .addField("id").withStart(1).withNum(1));
    assertEquals(Arrays.asList("p1"), ids(page));
    assertEquals(2, page.getNumFound());
    // Only "id" was requested, so the hit carries no title.
    assertNull(page.getHits().get(0).get("title"));

    // "running" matches p1 to p4 in upload order. Prices 25, 60, 85 and 120 fall in buckets of 50
    // from 0 as 1, 2 and 1, and the range facet, having no key, sits under "price" with min 25 and
    // max 120.
    SearchResponse faceted = client.search(new SearchRequest("running")
        .addFacet(FacetParam.histogram("price", NONE, 0, 150, 50, Optional.of("prices")))
        .addFacet(FacetParam.range("price", NONE, Optional.<String>absent())));
    assertEquals(Arrays.asList("p1", "p2", "p3", "p4"), ids(faceted));
    assertEquals(Arrays.asList(1, 2, 1), faceted.getFacets().getHistogram("prices"));
    assertEquals(25, faceted.getFacets().getRangeMin("price").asInt());
    assertEquals(120, faceted.getFacets().getRangeMax("price").asInt());

    // Within 10 km of 40.71,-74.0 lie p1, p2 and p4, while p3 at 51.50,-0.12 is thousands of
    // kilometres away. Grouping by brand with one hit each keeps p1 for acme and p4 for peak.
    assertEquals(Arrays.asList("p1", "p4"), ids(client.search(new SearchRequest("running")
        .withGroup(new GroupParam("brand")).withGeo(new GeoParam("loc", 40.71, -74.0, 10)))));

    // "runing" occurs in no document, so nothing is found, and the correction is the query one
    // insertion away.
    SearchResponse misspelt = client.search(new SearchRequest("runing shoe"));
    assertEquals(0, misspelt.getNumFound());
    assertEquals("running shoe", misspelt.getCorrection().getQuery());
  }

  @Test
  public void facetExcludingATaggedFilterCountsAsIfItWereNotThere() {
    // The price-under-50 filter keeps only p4 (25). Facet "all" excludes its tag "cheap" and
    // counts p1 to p4 as 1, 2, 1, while "kept" counts only p4, giving 1, 0, 0.
    SearchResponse response = client.search(new SearchRequest("running")
        .addFilter(FilterParam.range("price", null, new Value(50), true, false).withTag("cheap"))
        .addFacet(FacetParam.histogram("price", Arrays.asList("cheap"), 0, 150, 50,
            Optional.of("all")))
        .addFacet(FacetParam.histogram("price", NONE, 0, 150, 50, Optional.of("kept"))));
    assertEquals(Arrays.asList("p4"), ids(response));
    assertEquals(Arrays.asList(1, 2, 1), response.getFacets().getHistogram("all"));
    assertEquals(Arrays.asList(1, 0, 0), response.getFacets().getHistogram("kept"));
  }

  @Test
  public void msearchUnitesItsComponents() {
    // The result joins both components: "cap" gives p4, and "shoe" at price 100 or more gives p3
    // alone, since p1 (60) and p2 (85) fail the bound.
    assertEquals(Arrays.asList("p3", "p4"), ids(client.msearch(new MSearchRequest()
        .addQC(new QueryComponent("cap"))
        .addQC(new QueryComponent("shoe", Arrays.asList(
            FilterParam.range("price", new Value(100), null, true, true)))))));
  }

  @Test
  public void vrecFindsDocumentsSharingWords() {
    // p2 itself is not among its recommendations, and withNum(2) caps the list at two.
    assertEquals(Arrays.asList("p1", "p3"), ids(client.vrec(new VRecRequest("p2").withNum(2))));
  }

  @Test
  public void typeaheadCompletesAPrefix() {
    // The uppercase prefix still completes the lowercase words shoe and socks.
    assertEquals(Arrays.asList("shoe", "socks"),
        client.typeahead(new TypeaheadRequest("S")).getHits());
  }

  @Test
  public void feedbackNeedsAQueryIdFromASearch() {
    SearchResponse search = client.search(new SearchRequest("shoe"));
    // The query id comes from a real search; an unknown one is answered with status 400 and
    // success false, not an exception.
    assertTrue(client.feedback(new FeedbackRequest(search.getQueryId(), "p1")).getSuccess());

    FeedbackResponse unknown = client.feedback(new FeedbackRequest("no-such-query", "p1"));
    assertFalse(unknown.getSuccess());
    assertEquals(400, unknown.getStatusCode());
  }

  @Test
  public void writesAreSeenThroughSearch() {
    UploadClient writer = new UploadClient("localhost", "user", "token", INSTANCE);
    // The third argument sets the subject, so this reader only sees the "notes" documents written
    // below.
    Client reader = new Client("localhost", INSTANCE, "notes");
    UploadRequest first = new UploadRequest("notes").addDoc(new Document()
        .set("id", new Value("n1")).set("text", new Value("alpha")).set("n", new Value(1)));
    assertTrue(writer.add(first).getSuccess());
    // Adding an existing id again is refused with 400.
    UploadResponse again = writer.add(first);
    assertFalse(again.getSuccess());
    assertEquals(400, again.getStatusCode());

    // Update changes n on n1 and keeps its text, since the search for "alpha" below still finds it
    // with n equal to 2.
    assertTrue(writer.update(new UploadRequest("notes").addDoc(new Document()
        .set("id", new Value("n1")).set("n", new Value(2)))).getSuccess());
    Document updated = reader.search(new SearchRequest("alpha")).getHits().get(0);
    assertEquals(2, updated.get("n").asInt());

    assertTrue(writer.upsert(new UploadRequest("notes").addDoc(new Document()
        .set("id", new Value("n2")).set("text", new Value("alpha beta")))).getSuccess());
    assertTrue(writer.delete((DeleteRequest) new DeleteRequest("notes")
        .addDoc(new Document().set("id", new Value("n1")))).getSuccess());
    // After the upsert creates n2 and n1 is deleted, only n2 still holds "alpha".
    assertEquals(Arrays.asList("n2"), ids(reader.search(new SearchRequest("alpha"))));
  }

  @Test
  public void asyncClientsAnswerThroughTheirFutures() throws Exception {
    AsyncUploadClient writer = new AsyncUploadClient("localhost", "user", "token", INSTANCE);
    // The async clients return futures; Await.result blocks until each one completes, so the
    // search runs only after the upsert is done.
    assertTrue(Await.result(writer.upsert(new UploadRequest("async").addDoc(new Document()
        .set("id", new Value("a1")).set("text", new Value("gamma"))))).getSuccess());
    AsyncClient reader = new AsyncClient("localhost", INSTANCE, "async");
    assertEquals(1, Await.result(reader.search(new SearchRequest("gamma"))).getNumFound());
  }
}
