/*
 * Each native method here only prints and queues its call as text, so no native code runs.
 */
package com.volcengine.sdkreporter.v2.ws;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native side: in place of the native methods, prints and queues each call. */
@Implements(QuickWebSocketTransmitter.class)
public class ShadowNative {

  public static final LinkedBlockingQueue<String> calls = new LinkedBlockingQueue<>();

  private static void record(String call) {
    System.out.println(call);
    calls.add(call);
  }

  @Implementation
  protected static void nativeOpen(long handle) {
    record("nativeOpen " + handle);
  }

  @Implementation
  protected static void nativeReceiveMsg(long handle, byte[] msg) {
    record("nativeReceiveMsg " + handle + " " + Arrays.toString(msg));
  }

  @Implementation
  protected static void nativeError(long handle) {
    record("nativeError " + handle);
  }

  @Implementation
  protected static void nativeClosed(long handle, int reason) {
    record("nativeClosed " + handle + " " + reason);
  }

  @Implementation
  protected static void resetNativeHandleForListener(long handle) {
    record("resetNativeHandleForListener " + handle);
  }
}
