/*
 * Wraps URLEncoder so that a UTF-8 failure surfaces as InvalidRequestException, which the clients
 * return as a failed response; spaces come out as '+'.
 */
package com.altatix.client.util;

import com.altatix.client.InvalidRequestException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Encoders {
  private Encoders() {
  }

  /**
   * URL-encodes a value as UTF-8 for a query string.
   */
  public static String urlEncode(String value) throws InvalidRequestException {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new InvalidRequestException("Could not URL-encode: " + value, e);
    }
  }
}
