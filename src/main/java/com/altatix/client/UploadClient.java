/*
 * Blocking wrapper around AsyncUploadClient: each write operation waits on the async call with
 * Await.result, with no timeout. Anything thrown while waiting becomes an UploadResponse with
 * success false.
 */
package com.altatix.client;

import com.altatix.client.model.DeleteRequest;
import com.altatix.client.model.UploadRequest;
import com.altatix.client.model.UploadResponse;
import com.twitter.util.Await;

public class UploadClient {
    private final AsyncUploadClient asyncClient;

    public UploadClient(String host, String user, String token, String instanceId) {
        // All four operations share this single async client and its TLS service.
        this.asyncClient = new AsyncUploadClient(host, user, token, instanceId);
    }

    public UploadResponse add(UploadRequest request) {
        try {
            // Blocks until the POST completes; the async side already maps transport failures into
            // a response.
            return Await.result(asyncClient.add(request));
        } catch (Throwable t) {
            return new UploadResponse(false, "Request failed: " + t.getMessage());
        }
    }

    public UploadResponse update(UploadRequest request) {
        try {
            return Await.result(asyncClient.update(request));
        } catch (Throwable t) {
            return new UploadResponse(false, "Request failed: " + t.getMessage());
        }
    }

    public UploadResponse upsert(UploadRequest request) {
        try {
            return Await.result(asyncClient.upsert(request));
        } catch (Throwable t) {
            return new UploadResponse(false, "Request failed: " + t.getMessage());
        }
    }

    public UploadResponse delete(DeleteRequest request) {
        try {
            return Await.result(asyncClient.delete(request));
        } catch (Throwable t) {
            return new UploadResponse(false, "Request failed: " + t.getMessage());
        }
    }
}
