/*
 * Holds one shared comma joiner for lists written into query strings.
 */
package com.altatix.client.util;

import com.google.common.base.Joiner;

public final class Joiners {
  public static final Joiner COMMA_JOINER = Joiner.on(',');

  private Joiners() {
  }
}
