/*
 * Collects JSON documents to upload under one subject name, then builds the request path and body
 * for them. Documents arrive as Document wrappers, JsonNode trees or JSON strings. The with*
 * methods replace the list, the add* methods append and create the list on first use, and every
 * one returns this for chaining. toQueryStr builds the path from an RPC name and a three-part
 * instance id. toRequestBody wraps the gathered documents as
 * {"subjects":[{"name":subject,"data":[...]}]} and encodes that as UTF-8.
 */
package com.altatix.client.model;

import com.altatix.client.InvalidRequestException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class UploadRequest {
  protected final String subject;

  /**
   * Null until the first with* or add* call creates it.
   */
  protected List<JsonNode> docs = null;

  public UploadRequest(String subject) {
    this.subject = subject;
  }

  public UploadRequest() {
    // Subject used when none is given.
    this.subject = "products";
  }

  public UploadRequest withDocs(List<Document> docs) {
    // Discards any documents added earlier; only each Document's underlying JSON tree is stored.
    this.docs = Lists.newArrayListWithCapacity(docs.size());
    for (Document d : docs) {
      this.docs.add(d.underlying);
    }
    return this;
  }

  public UploadRequest addDocs(List<Document> docs) {
    if (this.docs == null) {
      // The incoming batch size sets the capacity only on first use; later calls grow the existing
      // list.
      this.docs = Lists.newArrayListWithCapacity(docs.size());
    }
    for (Document d : docs) {
      this.docs.add(d.underlying);
    }
    return this;
  }

  public UploadRequest addDoc(Document doc) {
    if (this.docs == null) {
      this.docs = Lists.newArrayList();
    }
    this.docs.add(doc.underlying);
    return this;
  }

  public UploadRequest withDocJsons(List<JsonNode> docs) {
    this.docs = Lists.newArrayListWithCapacity(docs.size());
    // The list is new, but the nodes are shared with the caller, so later changes to them show up
    // in the body.
    this.docs.addAll(docs);
    return this;
  }

  public UploadRequest addDocJsons(List<JsonNode> docs) {
    if (this.docs == null) {
      this.docs = Lists.newArrayListWithCapacity(docs.size());
    }
    this.docs.addAll(docs);
    return this;
  }

  public UploadRequest addDocJson(JsonNode doc) {
    if (this.docs == null) {
      this.docs = Lists.newArrayList();
    }
    this.docs.add(doc);
    return this;
  }

  public UploadRequest withDocStrings(List<String> docStrings) throws InvalidRequestException {
    // The old list is replaced before parsing starts, so if string three of five fails, the
    // request keeps the first two new documents and has lost all earlier ones.
    this.docs = Lists.newArrayListWithCapacity(docStrings.size());
    for (String s : docStrings){
      try {
        JsonNode json = Document.Reader.readValue(s);
        this.docs.add(json);
      } catch (Exception e) {
        throw new InvalidRequestException("Document is in invalid JSON format", e);
      }
    }
    return this;
  }

  public UploadRequest addDocStrings(List<String> docStrings) throws InvalidRequestException {
    if (this.docs == null) {
      this.docs = Lists.newArrayListWithCapacity(docStrings.size());
    }
    // Parsing stops at the first bad string, and the strings before it stay appended.
    for (String s : docStrings){
      try {
        JsonNode json = Document.Reader.readValue(s);
        this.docs.add(json);
      } catch (Exception e) {
        throw new InvalidRequestException("Document is in invalid JSON format", e);
      }
    }
    return this;
  }

  public UploadRequest addDocString(String docString) throws InvalidRequestException {
    if (this.docs == null) {
      this.docs = Lists.newArrayList();
    }
    try {
      JsonNode json = Document.Reader.readValue(docString);
      this.docs.add(json);
    } catch (Exception e) {
      throw new InvalidRequestException("Document is in invalid JSON format", e);
    }
    return this;
  }

  public String toQueryStr(String rpcName, String instanceId, String user, String token) throws InvalidRequestException {
    // split takes a regex, so the dot is escaped; "c.e.n" gives three parts, while "c.e",
    // "a.b.c.d" or "a.b." (trailing empty parts are dropped) is rejected.
    String[] components = instanceId.split("\\.");
    if (components.length != 3) {
      throw new InvalidRequestException("instanceId is not in valid format");
    }

    // The three parts fill company_id, env and instance_name in that order; user and token are
    // appended exactly as passed, with no encoding here.
    StringBuilder qBuilder = new StringBuilder("/");
    qBuilder.append(rpcName);
    qBuilder.append("?company_id=");
    qBuilder.append(components[0]);
    qBuilder.append("&env=");
    qBuilder.append(components[1]);
    qBuilder.append("&instance_name=");
    qBuilder.append(components[2]);
    qBuilder.append("&user=");
    qBuilder.append(user);
    qBuilder.append("&token=");
    qBuilder.append(token);

    return qBuilder.toString();
  }

  public ChannelBuffer toRequestBody() throws InvalidRequestException {
    // The body holds a single subject entry whose data array lists the documents in the order they
    // were added.
    ArrayNode jsonDocs = new ArrayNode(JsonNodeFactory.instance).addAll(this.docs);
    ObjectNode subj = new ObjectNode(JsonNodeFactory.instance);
    subj.put("name", this.subject);
    subj.set("data", jsonDocs);

    ObjectNode body = new ObjectNode(JsonNodeFactory.instance);
    body.set("subjects", new ArrayNode(JsonNodeFactory.instance).add(subj));

    try {
      // Serialization failures are rethrown as InvalidRequestException, so callers deal with a
      // single checked type.
      return ChannelBuffers.copiedBuffer(Document.Writer.writeValueAsString(body), Charsets.UTF_8);
    } catch (JsonProcessingException e) {
        throw new InvalidRequestException("Could not encode JSON body for upload request", e);
    }
  }
}
