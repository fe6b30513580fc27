package com.altatix.client.model;

/**
 * Builds a delete call. The ids to delete go in as documents that hold "id", through the inherited
 * with* and add* methods.
 */
public class DeleteRequest extends UploadRequest {
  public DeleteRequest() {
    super();
  }

  public DeleteRequest(String subject) {
    super(subject);
  }
}
