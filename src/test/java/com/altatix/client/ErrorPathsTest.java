/*
 * Checks that each kind of failure reaches the caller as a response with success false, using its
 * own instance. A wrong token gives 401, a body reading success false overrides an OK status, a
 * bad field name is refused before sending with status -1, an unknown subject gives 404, and a
 * stopped server yields a "Request failed: " message.
 */
package com.altatix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.altatix.client.model.Document;
import com.altatix.client.model.SearchRequest;
import com.altatix.client.model.SearchResponse;
import com.altatix.client.model.UploadRequest;
import com.altatix.client.model.UploadResponse;
import com.altatix.client.model.Value;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandIn;

/**
 * Every failure comes back as a response with success false, never as an exception.
 */
public class ErrorPathsTest {
  private static final String INSTANCE = "acme.errors.shop";
  private static StandIn standIn;

  @BeforeClass
  public static void startStandIn() throws Exception {
    standIn = StandIn.start("user", "token");
  }

  @AfterClass
  public static void stopStandIn() {
    standIn.stop();
  }

  @Test
  public void failuresComeBackAsResponses() throws Exception {
    UploadRequest upload = new UploadRequest().addDoc(new Document().set("id", new Value("d1")));
    UploadResponse wrongToken =
        new UploadClient("localhost", "user", "wrong", INSTANCE).add(upload);
    assertFalse(wrongToken.getSuccess());
    assertEquals(401, wrongToken.getStatusCode());
    // The message ends with the server's quoted error text, so it carries part of the raw response
    // body.
    assertTrue(wrongToken.getMessage(), wrongToken.getMessage().endsWith("invalid user or token\""));

    // Built by hand: status 200 with a body that says success false and has no message, so the
    // body's flag alone must decide the outcome.
    DefaultHttpResponse refusedWithoutMsg =
        new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
    refusedWithoutMsg.setContent(
        ChannelBuffers.copiedBuffer("{\"success\":false}", StandardCharsets.UTF_8));
    assertFalse(new UploadResponse(refusedWithoutMsg).getSuccess());

    Client client = new Client("localhost", INSTANCE);
    // The '-' in "bad-name" fails the field-name pattern, so nothing is sent and the status stays
    // -1.
    SearchResponse invalid = client.search(new SearchRequest("x").addField("bad-name"));
    assertEquals("Invalid request: Invalid field-name found: bad-name", invalid.getMessage());
    assertEquals(-1, invalid.getStatusCode());

    // The instance now holds a document, so the 404 that follows comes from the unknown subject
    // "nowhere".
    assertTrue(new UploadClient("localhost", "user", "token", INSTANCE).add(upload).getSuccess());
    SearchResponse unknownSubject =
        new Client("localhost", INSTANCE, "nowhere").search(new SearchRequest("x"));
    assertFalse(unknownSubject.getSuccess());
    assertEquals(404, unknownSubject.getStatusCode());

    // The server is stopped to make the request fail in transport; finally restarts it even when
    // an assertion fails, so @AfterClass still has a running server to stop.
    standIn.stop();
    try {
      SearchResponse unreachable = new Client("localhost", INSTANCE).search(new SearchRequest("x"));
      assertFalse(unreachable.getSuccess());
      assertTrue(unreachable.getMessage(), unreachable.getMessage().startsWith("Request failed: "));
    } finally {
      standIn = StandIn.start("user", "token");
    }
  }
}
