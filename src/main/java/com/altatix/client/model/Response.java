package com.altatix.client.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Charsets;

import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * Abstract class representing a altatix API response.
 */
public abstract class Response {

    /**
     * Whether or not the server considered the request a success (separate from HTTP status code).
     */
    private final boolean success;

    /**
     * The HTTP status code returned by the server together with the response.
     */
    private final int statusCode;

    /**
     * Message describing success (or failure) of the request.
     */
    private final String message;

    /**
     * The raw JSON (when available) returned by the server.
     */
    private final String rawJson;

    protected Response(boolean success, int httpStatus, String message, String rawJson) {
        this.success = success;
        this.statusCode = httpStatus;
        this.message = message;
        this.rawJson = rawJson;
    }

    protected Response(boolean success, int httpStatus, String message) {
        // rawJson defaults to an empty string, not null.
        this(success, httpStatus, message, "");
    }

    protected Response(HttpResponse httpResponse) {
        int httpStatus = httpResponse.getStatus().getCode();
        // Status 0 or 200 counts as success. On that path the body's "success" flag may then
        // override it.
        boolean success = httpStatus == 0 || httpStatus == 200;
        String statusMsg = "";
        String rawResponseString = "";
        try {
            if (success) {
                // Fields are filled step by step so a parse failure keeps what was read. A
                // non-JSON body keeps rawJson, but message stays empty.
                rawResponseString = httpResponse.getContent().toString(Charsets.UTF_8);
                JsonNode rootNode = Document.Reader.readValue(rawResponseString);
                // toString on a text node keeps the JSON quotes. A missing "msg" leaves the
                // message empty; a missing "success" keeps the HTTP-based value.
                statusMsg = rootNode.path("msg").toString();
                success = rootNode.get("success").asBoolean(success);
            }
            else {
                // Set before the body is read, so this text survives when the body is not JSON or
                // lacks "msg".
                statusMsg = "Request failed with HTTP status " + httpResponse.getStatus();
                rawResponseString = httpResponse.getContent().toString(Charsets.UTF_8);
                JsonNode rootNode = Document.Reader.readValue(rawResponseString);
                statusMsg = statusMsg + ": " + rootNode.get("msg").toString();
            }
        } catch (Exception e) {
            // keep whatever could be read before the failure
        }
        this.success = success;
        this.statusCode = httpStatus;
        this.message = statusMsg;
        this.rawJson = rawResponseString;
    }

    /**
     * @return {@code true} if the server considered the request to be a success.
     */
    public boolean getSuccess() {
        return success;
    }

    /**
     * @return HTTP status code for the request
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return message describing success (or failure) of the request.
     */
    public String getMessage() {
        return message;
    }

    /**
     * @return Raw JSON received in the response.
     */
    public String getRawJson() {
        return rawJson;
    }
}
