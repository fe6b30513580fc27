/*
 * Wraps a single Jackson JSON node (text, number, boolean or an array of strings) used as a
 * document or query value. The public constructors pick the node type from the Java argument type,
 * and the package-private one adopts an existing node. The as* readers rely on Jackson's lenient
 * conversions. toQueryStr gives a URL-encoded form for text and the plain text form for everything
 * else.
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.altatix.client.util.Encoders;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.FloatNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Value {
  /**
   * Set once in a constructor and never reassigned.
   */
  final JsonNode underlying;

  public Value(String value) {
    this.underlying = new TextNode(value);
  }

  public Value(int value) {
    this.underlying = new IntNode(value);
  }

  public Value(long value) {
    this.underlying = new LongNode(value);
  }

  public Value(float value) {
    this.underlying = new FloatNode(value);
  }

  public Value(double value) {
    this.underlying = new DoubleNode(value);
  }

  public Value(boolean value) {
    // valueOf returns one of Jackson's shared TRUE/FALSE nodes rather than a new one.
    this.underlying = BooleanNode.valueOf(value);
  }

  public Value(List<String> values) {
    ArrayNode json = new ArrayNode(JsonNodeFactory.instance);
    for (String v : values) {
      // Each string becomes one text element, in list order.
      json.add(v);
    }
    this.underlying = json;
  }

  Value(JsonNode underlying) {
    this.underlying = underlying;
  }

  public int asInt() {
    return this.underlying.asInt();
  }

  public long asLong() {
    return this.underlying.asLong();
  }

  public float asFloat() {
    // The value is read as a double and then narrowed, so a number beyond float range becomes
    // infinity.
    return (float) this.underlying.asDouble();
  }

  public double asDouble() {
    return this.underlying.asDouble();
  }

  public Number asNumber() {
    // numberValue gives null for nodes that are not numeric, such as text.
    return this.underlying.numberValue();
  }

  public boolean asBoolean() {
    return this.underlying.asBoolean();
  }

  public String asString() {
    return this.underlying.asText();
  }

  public List<String> asStringList(String field) {
    // Anything other than a non-empty array yields an empty list, including a single text value.
    if (this.underlying.isArray() && this.underlying.size() > 0) {
      List<String> rv = new ArrayList<String>(this.underlying.size());

      Iterator<JsonNode> i = this.underlying.elements();
      while(i.hasNext()) {
        JsonNode jn = i.next();
        rv.add(jn.asText());
      }

      return rv;
    } else {
      return Collections.<String> emptyList();
    }
  }

  public String asRawJsonString() {
    try {
      return Document.Writer.writeValueAsString(underlying);
    } catch (JsonProcessingException e) {
      // A serialization failure comes back as an empty string instead of an exception.
      return "";
    }
  }

  public String toQueryStr() throws InvalidRequestException {
    // asText of a number node gives its decimal form, so an IntNode of 42 gives "42" as is; only
    // text nodes get URL-encoded.
    String queryStr = this.underlying.asText();
    if (this.underlying != null && this.underlying.isTextual()) {
      return Encoders.urlEncode(queryStr);
    } else {
      return queryStr;
    }
  }
}
