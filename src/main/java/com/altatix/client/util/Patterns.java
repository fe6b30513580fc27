package com.altatix.client.util;

import java.util.regex.Pattern;

public final class Patterns {
  /**
   * Field names, sort keys, tags and facet keys are written into query strings unencoded, so they
   * must match this pattern.
   */
  public static final Pattern FIELD_P = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

  private Patterns() {
  }
}
