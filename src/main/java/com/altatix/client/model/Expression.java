package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;

/**
 * The expression of a filter parameter.
 */
public abstract class Expression {
  abstract StringBuilder appendQueryStr(StringBuilder strB) throws InvalidRequestException;
}
