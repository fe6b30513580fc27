/*
 * Runs each client call once against a live host: UploadClient adds four product documents, Client
 * searches them with a price filter, sort and histogram facet, then asks typeahead, sends feedback
 * and deletes p4. Feedback reuses the search's query id and its first hit, so it must run after a
 * search that found something. Each call's outcome is printed as its success flag and message.
 */
import com.altatix.client.Client;
import com.altatix.client.UploadClient;
import com.altatix.client.model.DeleteRequest;
import com.altatix.client.model.Document;
import com.altatix.client.model.FacetParam;
import com.altatix.client.model.FeedbackRequest;
import com.altatix.client.model.FilterParam;
import com.altatix.client.model.Response;
import com.altatix.client.model.SearchRequest;
import com.altatix.client.model.SearchResponse;
import com.altatix.client.model.SortParam;
import com.altatix.client.model.TypeaheadRequest;
import com.altatix.client.model.TypeaheadResponse;
import com.altatix.client.model.UploadRequest;
import com.altatix.client.model.Value;
import com.google.common.base.Optional;

import java.util.Collections;

/**
 * Uploads four products, searches them, asks typeahead, sends feedback and deletes one.
 * Usage: Example HOST INSTANCE_ID USER TOKEN, e.g. Example localhost acme.test.shop user token.
 */
public class Example {
  public static void main(String[] args) {
    // UploadClient takes host, user, token and instance in that order, so the command-line
    // arguments are reordered here.
    UploadClient uploadClient = new UploadClient(args[0], args[2], args[3], args[1]);
    Client client = new Client(args[0], args[1]);

    UploadRequest upload = new UploadRequest()
        .addDoc(product("p1", "Red running shoe", 60))
        .addDoc(product("p2", "Blue running shoe", 85))
        .addDoc(product("p3", "Trail running shoe", 120))
        .addDoc(product("p4", "Running cap", 25));
    print("add", uploadClient.add(upload));

    // The inclusive 50 to 100 range leaves p1 (60) and p2 (85) of the uploaded products, listed p2
    // first by descending price; the histogram has three buckets, [0,50), [50,100) and [100,150),
    // counted after the filter since no tag is excluded.
    SearchResponse search = client.search(new SearchRequest("running shoe")
        .addFilter(FilterParam.range("price", new Value(50), new Value(100), true, true))
        .withSort(new SortParam("price", SortParam.Order.DESC))
        .addFacet(FacetParam.histogram("price", Collections.<String>emptyList(), 0, 150, 50,
            Optional.of("prices"))));
    print("search", search);
    System.out.println("numFound: " + search.getNumFound());
    // get returns null for a missing field, which is safe here only because every uploaded product
    // holds id, title and price.
    for (Document hit : search.getHits()) {
      System.out.println("  " + hit.get("id").asString() + " " + hit.get("title").asString()
          + " " + hit.get("price").asInt());
    }
    // getHistogram gives an empty list when the response holds no facet under "prices".
    System.out.println("price facet, buckets of 50 from 0: "
        + search.getFacets().getHistogram("prices"));

    TypeaheadResponse typeahead = client.typeahead(new TypeaheadRequest("ru"));
    print("typeahead", typeahead);
    System.out.println("typeahead ru: " + typeahead.getHits());

    // get(0) throws when the search found nothing, for example after a failed upload.
    String chosen = search.getHits().get(0).get("id").asString();
    print("feedback", client.feedback(new FeedbackRequest(search.getQueryId(), chosen)));

    // A delete names documents by id alone, so the document carries only "id".
    DeleteRequest delete = new DeleteRequest();
    delete.addDoc(new Document().set("id", new Value("p4")));
    print("delete", uploadClient.delete(delete));
  }

  private static void print(String call, Response response) {
    System.out.println(call + ": success " + response.getSuccess() + ", " + response.getMessage());
  }

  /**
   * Price goes in as an int Value so the server compares it as a number in the range filter and
   * histogram.
   */
  private static Document product(String id, String title, int price) {
    return new Document().set("id", new Value(id)).set("title", new Value(title))
        .set("price", new Value(price));
  }
}
