/*
 * Blocking wrapper around AsyncClient: each method waits on the matching async call with
 * Await.result and returns its response. Because AsyncClient already turns request and transport
 * failures into responses, the catch blocks here handle anything thrown while waiting, such as an
 * interrupt. Those cases are reported with the same "Request failed: " message shape.
 */
package com.altatix.client;

import com.altatix.client.model.FeedbackRequest;
import com.altatix.client.model.FeedbackResponse;
import com.altatix.client.model.MSearchRequest;
import com.altatix.client.model.SearchRequest;
import com.altatix.client.model.SearchResponse;
import com.altatix.client.model.TypeaheadRequest;
import com.altatix.client.model.TypeaheadResponse;
import com.altatix.client.model.VRecRequest;
import com.twitter.util.Await;

public class Client {
    /**
     * Each Client owns one AsyncClient, so all of its calls share that client's single HTTP
     * service.
     */
    private final AsyncClient asyncClient;

    public Client(String host, String instanceId, String subject) {
        this.asyncClient = new AsyncClient(host, instanceId, subject);
    }

    public Client(String host, String instanceId) {
        this(host, instanceId, "products");
    }

    public SearchResponse search(SearchRequest request) {
        try {
            // Await.result without a timeout blocks the calling thread until the future completes.
            return Await.result(asyncClient.search(request));
        } catch (Throwable t) {
            // Catches Throwable, so errors as well as exceptions from waiting come back as a
            // failed response instead of propagating.
            return new SearchResponse(false, "Request failed: " + t.getMessage());
        }
    }

    public SearchResponse msearch(MSearchRequest request) {
        try {
            return Await.result(asyncClient.msearch(request));
        } catch (Throwable t) {
            return new SearchResponse(false, "Request failed: " + t.getMessage());
        }
    }

    public SearchResponse vrec(VRecRequest request) {
        try {
            return Await.result(asyncClient.vrec(request));
        } catch (Throwable t) {
            return new SearchResponse(false, "Request failed: " + t.getMessage());
        }
    }

    public TypeaheadResponse typeahead(TypeaheadRequest request) {
        try {
            return Await.result(asyncClient.typeahead(request));
        } catch (Throwable t) {
            return new TypeaheadResponse(false, "Request failed: " + t.getMessage());
        }
    }

    public FeedbackResponse feedback(FeedbackRequest request) {
        try {
            return Await.result(asyncClient.feedback(request));
        } catch (Throwable t) {
            return new FeedbackResponse(false, "Request failed: " + t.getMessage());
        }
    }
}
