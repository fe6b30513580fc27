package com.altatix.client.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * One JSON document: a search hit, or a document to upload.
 */
public class Document {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Reads a JsonNode from a String; shared by every response and request class.
   */
  static final ObjectReader Reader = MAPPER.readerFor(JsonNode.class);

  static final ObjectWriter Writer = MAPPER.writer();

  final JsonNode underlying;

  Document(JsonNode underlying) {
    this.underlying = underlying;
  }

  public Document() {
    this(new ObjectNode(JsonNodeFactory.instance));
  }

  /**
   * @return the field's value, or null when the document does not hold the field.
   */
  public Value get(String field) {
    JsonNode node = underlying.get(field);
    return node == null ? null : new Value(node);
  }

  public Document set(String field, Value value) {
    ((ObjectNode) underlying).set(field, value.underlying);
    return this;
  }
}
