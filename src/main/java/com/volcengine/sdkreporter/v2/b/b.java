package com.volcengine.sdkreporter.v2.b;

/** One complete WebSocket frame: opcode and payload; the flag is kept as given. */
public class b {

  public final int a;

  public final byte[] b;

  public final boolean c;

  public b(int opcode, byte[] payload, boolean flag) {
    a = opcode;
    b = payload;
    c = flag;
  }
}
