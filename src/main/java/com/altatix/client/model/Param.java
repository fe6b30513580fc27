/*
 * Base for query parameters: subclasses write into a shared StringBuilder, and toQueryStr returns
 * one parameter's text alone by running that on a fresh builder.
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;

/**
 * Base class specifying common parameter interface
 */
public abstract class Param {
  abstract StringBuilder appendQueryStr(StringBuilder strB) throws InvalidRequestException;

  String toQueryStr() throws InvalidRequestException {
    StringBuilder strB = new StringBuilder();
    appendQueryStr(strB);
    return strB.toString();
  }
}
