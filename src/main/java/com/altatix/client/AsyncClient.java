/*
 * Sends read-side requests (search, multi-search, vrec, typeahead and feedback) over one plain
 * HTTP service on port 80, and returns futures of typed response objects. Each public method turns
 * its request into a GET request target with toQueryStr(instanceId, subject), sets the Host and
 * keep-alive headers, and hands it to the shared Finagle service. A FutureTransformer then maps
 * the reply into the response type, and its rescue turns a failed exchange into a response with
 * success false. An InvalidRequestException thrown while building the target is caught at once and
 * returned as an already-completed failed response, so nothing is sent.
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
import com.twitter.finagle.Http;
import com.twitter.finagle.Service;
import com.twitter.util.Future;
import com.twitter.util.FutureTransformer;

import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class AsyncClient {
    /**
     * Used both as the connection target in the constructor and as the Host header on every
     * request.
     */
    private final String host;
    private final String instanceId;
    /**
     * Passed into every toQueryStr call together with instanceId; the two-argument constructor
     * sets it to "products".
     */
    private final String subject;
    /**
     * Built once in the constructor and shared by all five methods, so concurrent calls go through
     * the same client and its connections.
     */
    private final Service<HttpRequest, HttpResponse> httpClient;

    public AsyncClient(String host, String instanceId, String subject) {
        this.host = host;
        this.instanceId = instanceId;
        this.subject = subject;

        // Appends ":80", so host must be a bare host name without a port or scheme, and no TLS is
        // used here.
        httpClient = Http.newService(host + ":80");
    }

    public AsyncClient(String host, String instanceId) {
        this(host, instanceId, "products");
    }

    public Future<SearchResponse> search(SearchRequest request) {
        try {
            // toQueryStr may throw InvalidRequestException; the catch below turns that into a
            // completed future rather than letting the exception reach the caller.
            HttpRequest httpRequest = new DefaultHttpRequest(HttpVersion.HTTP_1_1,
                    HttpMethod.GET, request.toQueryStr(instanceId, subject));
            // HTTP/1.1 requires a Host header, and keep-alive asks the server to keep the
            // connection open for the next call through the shared service.
            httpRequest.headers().set("Host", host);
            httpRequest.headers().set("Connection", "keep-alive");

            // map receives the HTTP response that the service returns and leaves its
            // interpretation to SearchResponse.build, while rescue handles the case where the
            // exchange itself fails.
            return httpClient.apply(httpRequest).transformedBy(new FutureTransformer<HttpResponse, SearchResponse>() {
                @Override
                public SearchResponse map(HttpResponse httpResponse) {
                    return SearchResponse.build(httpResponse);
                }

                @Override
                public Future<SearchResponse> rescue(Throwable t) {
                    // Failures become a value instead of a failed future; if the throwable has no
                    // message, string concatenation yields "Request failed: null".
                    return Future.value(new SearchResponse(false, "Request failed: " + t.getMessage()));
                }
            });
        } catch (InvalidRequestException e) {
            return Future.value(new SearchResponse(false, "Invalid request: " + e.getMessage()));
        }
    }

    /**
     * Uses the same flow as search but builds the request target from an MSearchRequest, and its
     * result is still a SearchResponse.
     */
    public Future<SearchResponse> msearch(MSearchRequest request) {
        try {
            HttpRequest httpRequest = new DefaultHttpRequest(HttpVersion.HTTP_1_1,
                    HttpMethod.GET, request.toQueryStr(instanceId, subject));
            httpRequest.headers().set("Host", host);
            httpRequest.headers().set("Connection", "keep-alive");

            return httpClient.apply(httpRequest).transformedBy(new FutureTransformer<HttpResponse, SearchResponse>() {
                @Override
                public SearchResponse map(HttpResponse httpResponse) {
                    return SearchResponse.build(httpResponse);
                }

                @Override
                public Future<SearchResponse> rescue(Throwable t) {
                    return Future.value(new SearchResponse(false, "Request failed: " + t.getMessage()));
                }
            });
        } catch (InvalidRequestException e) {
            return Future.value(new SearchResponse(false, "Invalid request: " + e.getMessage()));
        }
    }

    /**
     * Uses the same flow as search for a VRecRequest and also yields a SearchResponse, so callers
     * read its results with the same type.
     */
    public Future<SearchResponse> vrec(VRecRequest request) {
        try {
            HttpRequest httpRequest = new DefaultHttpRequest(HttpVersion.HTTP_1_1,
                    HttpMethod.GET, request.toQueryStr(instanceId, subject));
            httpRequest.headers().set("Host", host);
            httpRequest.headers().set("Connection", "keep-alive");

            return httpClient.apply(httpRequest).transformedBy(new FutureTransformer<HttpResponse, SearchResponse>() {
                @Override
                public SearchResponse map(HttpResponse httpResponse) {
                    return SearchResponse.build(httpResponse);
                }

                @Override
                public Future<SearchResponse> rescue(Throwable t) {
                    return Future.value(new SearchResponse(false, "Request failed: " + t.getMessage()));
                }
            });
        } catch (InvalidRequestException e) {
            return Future.value(new SearchResponse(false, "Invalid request: " + e.getMessage()));
        }

    }

    /**
     * Uses the same flow with a TypeaheadRequest, mapping the reply through
     * TypeaheadResponse.build.
     */
    public Future<TypeaheadResponse> typeahead(TypeaheadRequest request) {
        try {
            HttpRequest httpRequest = new DefaultHttpRequest(HttpVersion.HTTP_1_1,
                    HttpMethod.GET, request.toQueryStr(instanceId, subject));
            httpRequest.headers().set("Host", host);
            httpRequest.headers().set("Connection", "keep-alive");

            return httpClient.apply(httpRequest).transformedBy(new FutureTransformer<HttpResponse, TypeaheadResponse>() {
                @Override
                public TypeaheadResponse map(HttpResponse httpResponse) {
                    return TypeaheadResponse.build(httpResponse);
                }

                @Override
                public Future<TypeaheadResponse> rescue(Throwable t) {
                    return Future.value(new TypeaheadResponse(false, "Request failed: " + t.getMessage()));
                }
            });
        } catch (InvalidRequestException e) {
            return Future.value(new TypeaheadResponse(false, "Invalid request: " + e.getMessage()));
        }
    }

    /**
     * Uses the same flow, except that the reply is wrapped with the FeedbackResponse constructor
     * rather than a static build method.
     */
    public Future<FeedbackResponse> feedback(FeedbackRequest request) {
        try {
            HttpRequest httpRequest = new DefaultHttpRequest(HttpVersion.HTTP_1_1,
                    HttpMethod.GET, request.toQueryStr(instanceId, subject));
            httpRequest.headers().set("Host", host);
            httpRequest.headers().set("Connection", "keep-alive");

            return httpClient.apply(httpRequest).transformedBy(new FutureTransformer<HttpResponse, FeedbackResponse>() {
                @Override
                public FeedbackResponse map(HttpResponse httpResponse) {
                    return new FeedbackResponse(httpResponse);
                }

                @Override
                public Future<FeedbackResponse> rescue(Throwable t) {
                    return Future.value(new FeedbackResponse(false, "Request failed: " + t.getMessage()));
                }
            });
        } catch (InvalidRequestException e) {
            return Future.value(new FeedbackResponse(false, "Invalid request: " + e.getMessage()));
        }
    }
}
