/*
 * Wraps a single condition as an expression; its query text is exactly the condition's, written
 * into the same builder.
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;

class SimpleExpression extends Expression {

  private final Condition condition;

  SimpleExpression(Condition condition) {
    this.condition = condition;
  }

  StringBuilder appendQueryStr(StringBuilder strB) throws InvalidRequestException {
    return condition.appendQueryStr(strB);
  }
}
