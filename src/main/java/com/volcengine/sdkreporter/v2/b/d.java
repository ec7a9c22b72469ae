/*
 * Runs one WebSocket connection on the thread that calls run. It opens TCP and then TLS, sends the
 * upgrade request, hands the response headers to onOpen, and then reads frames, passing each whole
 * message to onMessage. A writer task on executor d sends the frames that a puts in c_2 under lock
 * a_2. The read loop ends only by an exception, so the catch block reports the end: onError for
 * negative codes, then onClosed, unless j is set.
 */
package com.volcengine.sdkreporter.v2.b;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.SSLSocketFactory;

/**
 * WebSocket client (RFC 6455) over TLS. Its own close codes: -2 connect or handshake failed, -3
 * connection lost.
 */
public abstract class d implements Runnable {

  /**
   * Monitor shared by a and the writer; c_2 is only touched while holding it.
   */
  public final Object a_2 = new Object();
  public SecureRandom b;
  public ArrayBlockingQueue<b> c_2;
  public ExecutorService d;
  public DataInputStream f;
  public DataOutputStream g;
  /**
   * Set to 2 once the handshake succeeds, and to 3 when a close frame arrives or the connection
   * ends.
   */
  public volatile int h;
  /**
   * i stops the writer even with frames still queued; j makes run end without any callback.
   */
  public volatile boolean i, j;
  public Thread m;
  public Map<String, String> n;
  public int o;
  public URI p;

  public abstract void onOpen(Map<String, String> headers);

  public abstract void onMessage(byte[] bytes);

  public abstract void onMessage(String message);

  public abstract void onClosing(int code, String reason);

  public abstract void onClosed(int code, String reason);

  public abstract void onError(int code, String reason);

  /**
   * ArrayBlockingQueue.add throws IllegalStateException when the queue is full; notify wakes the
   * writer waiting on a_2.
   */
  public void a(b frame) {
    synchronized (a_2) {
      c_2.add(frame);
      a_2.notify();
    }
  }

  @Override
  public void run() {
    ExecutorService writer = d;
    // code stays -2 until the handshake completes, so earlier failures are reported as connect
    // failures.
    int code = -2;
    String reason = null;
    try (Socket socket = new Socket()) {
      // A URI without a port gives -1, so the wss default 443 is used.
      int port = p.getPort() < 0 ? 443 : p.getPort();
      socket.connect(new InetSocketAddress(p.getHost(), port), o);
      Socket tls = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, p.getHost(), port, true);
      DataInputStream in = f = new DataInputStream(tls.getInputStream());
      DataOutputStream out = g = new DataOutputStream(new BufferedOutputStream(tls.getOutputStream()));
      byte[] key = new byte[16];
      b.nextBytes(key);
      // The leading slash is stripped and then re-added, so the path starts with exactly one; an
      // empty path becomes GET /.
      StringBuilder request = new StringBuilder("GET /" + p.getRawPath().replaceFirst("^/", "")
          + " HTTP/1.1\r\nHost: " + p.getRawAuthority() + "\r\nUpgrade: websocket\r\nConnection: Upgrade"
          + "\r\nSec-WebSocket-Version: 13\r\nSec-WebSocket-Key: " + Base64.getEncoder().encodeToString(key));
      n.forEach((name, value) -> request.append("\r\n" + name + ": " + value));
      out.write(request.append("\r\n\r\n").toString().getBytes(UTF_8));
      out.flush();
      // readLine gives null if the server closes first, and the resulting NullPointerException is
      // reported like a refusal.
      if (!in.readLine().startsWith("HTTP/1.1 101")) {
        throw new IOException("handshake refused");
      }
      Map<String, String> headers = new HashMap<>();
      // Each line is split once at a colon and the spaces after it, so Upgrade: websocket maps
      // Upgrade to websocket; the blank line ending the headers gives one part and stops the loop.
      for (String[] l; (l = in.readLine().split(": *", 2)).length > 1; ) {
        headers.put(l[0], l[1]);
      }
      h = 2;
      code = -3;
      // The writer starts before onOpen so that frames queued inside onOpen are sent.
      writer.execute(() -> write(out));
      onOpen(headers);
      ByteArrayOutputStream message = new ByteArrayOutputStream();
      for (int type = 0; ; ) {
        // The mask bit is dropped. At end of stream read gives -1, and readUnsignedByte then
        // throws EOFException.
        int head = in.read(), length = in.readUnsignedByte() & 127, opcode = head & 15;
        // 126 and 127 mean a 16-bit or a 64-bit length follows; for example, a 300-byte payload
        // reads 126 and then 300.
        byte[] payload = new byte[length == 126 ? in.readUnsignedShort() : length == 127 ? (int) in.readLong() : length];
        in.readFully(payload);
        if (opcode == 8) {
          // The close frame goes back; the writer then ends the connection.
          h = 3;
          // For example, bytes 3, 232 followed by bye give 1000 and bye.
          code = payload.length < 2 ? 1005 : (payload[0] & 255) << 8 | payload[1] & 255;
          onClosing(code, reason = payload.length < 2 ? "" : new String(payload, 2, payload.length - 2, UTF_8));
          a(new b(8, payload, false));
        } else if (opcode == 9) {
          a(new b(10, payload, false));
        }
        // Opcodes 0, 1 and 2 are continuation, text and binary; control frames are kept out of the
        // message.
        if (opcode < 3) {
          type = opcode > 0 ? opcode : type;
          message.write(payload);
        }
        // head above 127 means the FIN bit is set, so the collected message is complete.
        if (opcode < 3 && head > 127) {
          if (type == 2) {
            onMessage(message.toByteArray());
          } else {
            onMessage(message.toString(UTF_8));
          }
          message.reset();
        }
      }
    } catch (Exception e) {
      // try-with-resources has already closed the socket here; shutdownNow interrupts the writer's
      // wait so that it returns.
      h = 3;
      writer.shutdownNow();
      if (j) {
        return;
      }
      // After a close frame, code holds the server's status, so only onClosed runs.
      if (code < 0) {
        onError(code, reason = e.toString());
      }
      onClosed(code, reason);
    }
  }

  private void write(DataOutputStream out) {
    try {
      while (true) {
        b frame;
        synchronized (a_2) {
          while (!i && c_2.isEmpty()) {
            a_2.wait();
          }
          if (i) {
            return;
          }
          frame = c_2.poll();
        }
        int length = frame.b.length;
        out.write(128 | frame.a);
        // 254 and 255 are the mask bit plus 126 and 127; for example, 300 bytes send 254 and then
        // the short 300.
        out.write(length < 126 ? 128 | length : length < 65536 ? 254 : 255);
        if (length >= 65536) {
          out.writeLong(length);
        } else if (length >= 126) {
          out.writeShort(length);
        }
        byte[] mask = new byte[4];
        // Client payloads are XORed with a fresh 4-byte mask, byte k with mask[k & 3], as RFC 6455
        // requires of clients.
        b.nextBytes(mask);
        out.write(mask);
        for (int k = 0; k < length; k++) {
          out.write(frame.b[k] ^ mask[k & 3]);
        }
        out.flush();
        if (frame.a == 8) {
          // Closing the socket's stream closes the TLS socket, so the reader's next read fails and
          // run reports the end.
          out.close();
        }
      }
    } catch (Exception e) {
      // The reader meets the same failure and reports it.
    }
  }
}
