package com.altatix.client.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Charsets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * Class representing the response of a altatix Search API request. The response includes the
 * number of documents matching the request, a list of result documents and a set of facets.
 *
 * Note that the response object may reflect a failure as well, including cases of invalid requests
 * and requests that fail due to runtime errors of the server.
 *
 * For the details of the Search API see altatix documentation.
 */
public class SearchResponse extends Response {

    /**
     * Shared empty facets object.
     */
    private static final Facets EMPTY_FACETS = new Facets(new ObjectNode(JsonNodeFactory.instance));

    /**
     * Number of search results that match the request (before pagination is applied according to
     * {@code start} and {@code num}).
     */
    private final int numFound;

    /**
     * Hits found by the server if any.
     */
    private final List<Document> hits;

    /**
     * Facets returned by the request if any.
     */
    private final Facets facets;

    /**
     * Spelling correction proposed for this query by the server if any.
     */
    private final Correction correction;

    /**
     * Returned query identifier or null
     */
    private final String queryId;

    /**
     * Status 0 or 200 with "results" holding "numfound" and "hits" gives success. An unparseable
     * body fails with empty rawJson, and missing keys fail but keep rawJson. Any other status goes
     * through the HttpResponse constructor.
     */
    public static SearchResponse build(HttpResponse httpResponse) {
        int httpStatus = httpResponse.getStatus().getCode();
        if (httpStatus == 0 || httpStatus == 200) {
            String rawResponseString;
            JsonNode rootNode;
            try {
                rawResponseString = httpResponse.getContent().toString(Charsets.UTF_8);
                // Unlike Response's constructor, the JSON "success" flag is never consulted on
                // this path.
                rootNode = Document.Reader.readValue(rawResponseString);
            } catch (Exception e) {
                return new SearchResponse(
                        false, httpStatus, "Error in response: invalid JSON format");
            }
            JsonNode resultsNode = rootNode.get("results");
            // Only "numfound" and "hits" are required; "facets", "cq" and the query id are
            // optional.
            if (resultsNode != null
                    && resultsNode.get("numfound") != null && resultsNode.get("hits") != null) {
                int numfound = resultsNode.get("numfound").asInt();
                List<Document> hits = new ArrayList<>(resultsNode.get("hits").size());
                Iterator<JsonNode> it = resultsNode.get("hits").elements();
                while (it.hasNext()) {
                    hits.add(new Document(it.next()));
                }
                Facets facets;
                if (resultsNode.get("facets") != null) {
                    facets = new Facets(resultsNode.get("facets"));
                } else {
                    // Missing facets give the shared empty object, so getFacets never returns null
                    // here.
                    facets = EMPTY_FACETS;
                }
                Correction correction;
                if (resultsNode.get("cq") != null) {
                    correction = Correction.parseJson(resultsNode.get("cq"));
                } else {
                    // Left null when absent; hasCorrection reports this.
                    correction = null;
                }
                String queryId;
                // "qId" takes precedence over "qid" when both are present. asText returns the
                // value without JSON quotes.
                if (rootNode.get("qId") != null) {
                    queryId = rootNode.get("qId").asText();
                } else if (rootNode.get("qid") != null) {
                    queryId = rootNode.get("qid").asText();
                } else {
                    queryId = null;
                }

                // The message is empty on success.
                return new SearchResponse(true, httpStatus, "", rawResponseString,
                        numfound, hits, facets, correction, queryId);
            } else {
                // invalid response
                return new SearchResponse(false, httpStatus, "Error in response: invalid format",
                        rawResponseString);
            }
        } else {
            // non-ok http status
            return new SearchResponse(httpResponse);
        }
    }

    /**
     * Constructor used by {@link #build}.
     */
    public SearchResponse(boolean success, int httpStatus, String message, String rawJson,
                          int numFound, List<Document> hits, Facets facets, Correction correction,
                          String queryId) {
        super(success, httpStatus, message, rawJson);
        this.numFound = numFound;
        this.hits = hits;
        this.facets = facets;
        this.correction = correction;
        this.queryId = queryId;
    }

    public SearchResponse(boolean success, int httpStatus, String message, String rawJson) {
        this(success, httpStatus, message, rawJson, 0,
                Collections.<Document>emptyList(), EMPTY_FACETS, null, null);
    }

    public SearchResponse(boolean success, int httpStatus, String message) {
        this(success, httpStatus, message, "");
    }

    /**
     * A status of -1 marks a response not built from an HTTP reply.
     */
    public SearchResponse(boolean success, String message) {
        this(success, -1, message);
    }

    /**
     * Success and message come from Response's HTTP constructor, which appends the body's "msg"
     * when it can read it.
     */
    private SearchResponse(HttpResponse httpResponse) {
        super(httpResponse);
        this.numFound = 0;
        this.hits = Collections.emptyList();
        this.facets = EMPTY_FACETS;
        this.correction = null;
        this.queryId = null;
    }

    /**
     * @return Number of search results that match the request (before pagination based on {@code
     * start} and {@code num}).
     */
    public int getNumFound() {
        return numFound;
    }

    /**
     * @return Document for the hits found by the server given {@code start} and {@code num}.
     */
    public List<Document> getHits() {
        return hits;
    }

    /**
     * @return Facets generated by the server for the current request.
     */
    public Facets getFacets() {
        return facets;
    }

    /**
     * @return Spelling correction suggested by the server for this request.
     */
    public Correction getCorrection() {
        return correction;
    }

    /**
     * @return whether the response includes a spelling correction suggestion.
     */
    public boolean hasCorrection() {
        return correction != null;
    }

    /**
     * @return {@code String} containing the Query Id associated with the result of the request.
     */
    public String getQueryId() {
        return queryId;
    }

    /**
     * @return whether the response has a Query Id in the response
     */
    public boolean hasQueryId() {
        return queryId != null;
    }
}
