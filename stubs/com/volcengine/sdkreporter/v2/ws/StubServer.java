package com.volcengine.sdkreporter.v2.ws;

import java.util.function.Consumer;
import javax.net.ssl.SSLContext;
import okhttp3.*;
import okhttp3.mockwebserver.*;
import okhttp3.tls.*;
import okio.ByteString;

/** Stand-in for the wss:// server: MockWebServer over TLS on localhost, trusted by the JVM default. */
public class StubServer {

  /** Upgrades the first request to a WebSocket that runs onOpen, if given, and echoes binary. */
  public static MockWebServer start(Consumer<WebSocket> onOpen) throws Exception {
    HeldCertificate held = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    SSLContext.setDefault(new HandshakeCertificates.Builder()
        .addTrustedCertificate(held.certificate()).build().sslContext());
    MockWebServer server = new MockWebServer();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false);
    server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        if (onOpen != null) {
          onOpen.accept(webSocket);
        }
      }

      @Override
      public void onMessage(WebSocket webSocket, ByteString bytes) {
        webSocket.send(bytes);
      }
    }));
    server.start();
    return server;
  }
}
