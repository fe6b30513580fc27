/*
 * The result of a feedback call, taken from its HTTP reply or built locally from a flag and
 * message.
 */
package com.altatix.client.model;

import org.jboss.netty.handler.codec.http.HttpResponse;

public class FeedbackResponse extends Response {
  public FeedbackResponse(HttpResponse raw) {
    super(raw);
  }

  public FeedbackResponse(boolean success, String message) {
    super(success, -1, message, "");
  }
}
