package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;

/**
 * One test on one field, written into a filter expression.
 */
public abstract class Condition {
  abstract StringBuilder appendQueryStr(StringBuilder strB) throws InvalidRequestException;
}
