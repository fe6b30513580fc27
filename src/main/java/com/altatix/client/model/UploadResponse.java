/*
 * Upload result type that adds no fields to Response; it is built from the HTTP reply or from
 * explicit values, with status -1 when none is given.
 */
package com.altatix.client.model;

import org.jboss.netty.handler.codec.http.HttpResponse;

public class UploadResponse extends Response {
  public UploadResponse(HttpResponse raw) {
    super(raw);
  }

  public UploadResponse(boolean success, int statusCode, String message, String rawResponse) {
    super(success, statusCode, message, rawResponse);
  }

  public UploadResponse(boolean success, String message) {
    this(success, -1, message, "");
  }

}
