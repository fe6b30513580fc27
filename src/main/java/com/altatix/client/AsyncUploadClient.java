/*
 * Sends write operations (add, update, upsert and delete) as JSON POST requests to port 443 over
 * TLS. Each public method only picks an operation name and delegates to uploadInternal. That
 * method builds the URI from the name, instanceId, user and token, attaches the body from
 * toRequestBody and maps the reply into an UploadResponse. Failed exchanges and
 * InvalidRequestException both become an UploadResponse with success false.
 */
package com.altatix.client;

import com.altatix.client.model.DeleteRequest;
import com.altatix.client.model.UploadRequest;
import com.altatix.client.model.UploadResponse;
import com.twitter.finagle.Http;
import com.twitter.finagle.Service;
import com.twitter.util.Future;
import com.twitter.util.FutureTransformer;

import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpVersion;

public class AsyncUploadClient {
    private final String host;
    private final String user;
    private final String token;
    private final String instanceId;
    private final Service<HttpRequest, HttpResponse> httpClient;

    private static final String APPLICATION_JSON = "application/json";

    public AsyncUploadClient(String host, String user, String token, String instanceId) {
        this.host = host;
        this.user = user;
        this.token = token;
        this.instanceId = instanceId;

        // withTls(host) uses the host name for the TLS session, and the service connects to port
        // 443.
        httpClient = Http.client().withTls(host).newService(host + ":443");
    }

    public Future<UploadResponse> add(UploadRequest request) {
        // The operation name is passed through to toQueryStr as uploadType, and this is the only
        // difference between add, update and upsert.
        return uploadInternal(request, "add");
    }

    public Future<UploadResponse> update(UploadRequest request) {
        return uploadInternal(request, "update");
    }

    public Future<UploadResponse> upsert(UploadRequest request) {
        return uploadInternal(request, "upsert");
    }

    public Future<UploadResponse> delete(DeleteRequest request) {
        // Compiles only because DeleteRequest is assignable to UploadRequest, so a delete goes
        // through the same POST path, using DeleteRequest's toQueryStr and toRequestBody.
        return uploadInternal(request, "delete");
    }

    private Future<UploadResponse> uploadInternal(UploadRequest request, String uploadType) {
        try {
            // The credentials are handed to toQueryStr, which places them in the URI; an
            // InvalidRequestException from this step or from the request body skips sending.
            String uri = request.toQueryStr(uploadType, instanceId, user, token);

            HttpRequest httpRequest = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST,
                    uri);

            httpRequest.headers().set("Host", host);
            httpRequest.headers().set("Connection", "keep-alive");
            httpRequest.headers().set("Content-Type", APPLICATION_JSON);

            // setContent takes a Netty ChannelBuffer, so toRequestBody supplies the bytes declared
            // as JSON by the Content-Type header above.
            httpRequest.setContent(request.toRequestBody());

            return httpClient.apply(httpRequest).transformedBy(new FutureTransformer<HttpResponse, UploadResponse>() {
                @Override
                public UploadResponse map(HttpResponse httpResponse) {
                    return new UploadResponse(httpResponse);
                }

                @Override
                public Future<UploadResponse> rescue(Throwable t) {
                    return Future.value(new UploadResponse(false, "Request failed: " + t.getMessage()));
                }
            });
        } catch (InvalidRequestException e) {
            return Future.value(new UploadResponse(false, "Invalid request: " + e.getMessage()));
        }
    }
}
