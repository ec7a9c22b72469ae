/*
 * Drives the transmitter's static API under Robolectric, with ShadowNative in place of its native
 * methods, against a TLS MockWebServer from StubServer. Each test then checks the native calls in
 * the order they are queued.
 */
package com.volcengine.sdkreporter.v2.ws;

import static com.volcengine.sdkreporter.v2.ws.QuickWebSocketTransmitter.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.function.Consumer;
import okhttp3.WebSocket;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNative.class)
public class QuickWebSocketTransmitterTest {

  private MockWebServer server;

  private int open(Consumer<WebSocket> onOpen, long handle) throws Exception {
    server = StubServer.start(onOpen);
    // The queue is cleared before each connection so that calls left over from earlier tests are
    // not read as this one's.
    ShadowNative.calls.clear();
    int id = create();
    assertTrue(connect(id, "localhost:" + server.getPort(), handle));
    assertEquals("nativeOpen " + handle, next());
    return id;
  }

  private static String next() throws Exception {
    // Waits up to 5 seconds and gives null if no call came, which disConnectSilencesNative relies
    // on.
    return ShadowNative.calls.poll(5, java.util.concurrent.TimeUnit.SECONDS);
  }

  /** Also the example: plays the native side for each event of -Devents. */
  @Test
  public void sentEventsComeBack() throws Exception {
    int id = open(null, 1);
    // Events are split at commas. The 100 copies of é make 200 UTF-8 bytes, over 125, so the
    // 16-bit length is used; the server echoes them as binary.
    for (String event : System.getProperty("events", "hello," + "\u00e9".repeat(100)).split(",")) {
      byte[] data = event.getBytes("UTF-8");
      assertTrue(transmitEventDataAsync(id, data, null));
      assertEquals("nativeReceiveMsg 1 " + Arrays.toString(data), next());
    }
    disConnect(id);
  }

  @Test
  public void textArrivesAsUtf8() throws Exception {
    open(webSocket -> webSocket.send("h\u00e9 \u2713"), 2);
    // In UTF-8, h is 104, é is -61 -87, the space is 32 and ✓ is -30 -100 -109.
    assertEquals("nativeReceiveMsg 2 [104, -61, -87, 32, -30, -100, -109]", next());
  }

  @Test
  public void closesAndErrorsReachNativeWithTheirReasons() throws Exception {
    open(webSocket -> webSocket.close(1000, "bye"), 3);
    // An orderly close reaches native with reason 2 and no nativeError.
    assertEquals("nativeClosed 3 2", next());
    open(null, 4);
    server.shutdown();
    assertEquals("nativeError 4", next());
    assertEquals("nativeClosed 4 1", next());
    // connect still returns true when the server is down; the failure comes later as nativeError
    // and reason 0.
    assertTrue(connect(create(), "localhost:" + server.getPort(), 5));
    assertEquals("nativeError 5", next());
    assertEquals("nativeClosed 5 0", next());
  }

  @Test
  public void disConnectSilencesNative() throws Exception {
    int id = open(null, 6);
    disConnect(id);
    assertEquals("resetNativeHandleForListener 6", next());
    // After disConnect, sends are refused, and the later server shutdown produces no call within
    // the wait.
    assertFalse(transmitEventDataAsync(id, new byte[1], null));
    server.shutdown();
    assertNull(next());
  }

  @Test
  public void unknownIdsEmptyUrlsAndReuseAreRefused() throws Exception {
    disConnect(-1);
    assertFalse(connect(-1, "localhost:1", 7));
    assertFalse(transmitEventDataAsync(-1, new byte[1], null));
    assertFalse(connect(create(), "", 7));
    // An id that was created but never connected still accepts data.
    assertTrue(transmitEventDataAsync(create(), new byte[1], null));
    int id = open(null, 7);
    // Connecting an id that is already connected throws instead of returning false.
    assertThrows(IllegalStateException.class, () -> connect(id, "localhost:1", 7));
  }
}
