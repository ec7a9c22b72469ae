/*
 * Bridges a native client to a Java WebSocket client by keeping instances in a static registry,
 * keyed by the integer id that create returns. Native code is expected to call create, then
 * connect once with its listener handle, then transmitEventDataAsync any number of times, and
 * finally disConnect. The connection itself runs on a thread started in connect. The overridden
 * callbacks run there and forward opens, messages, errors and closes to the native listener while
 * its handle is non-zero.
 */
package com.volcengine.sdkreporter.v2.ws;

import android.text.TextUtils;
import android.util.Log;

import com.volcengine.sdkreporter.v2.b.b;
import com.volcengine.sdkreporter.v2.b.d;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;

public class QuickWebSocketTransmitter extends d {

    /**
     * Zero means no native listener is attached, and every callback checks this before calling
     * into native code.
     */
    public long nativeHandle = 0;
    
    /**
     * Maps the id returned by create to its instance, and every static entry point resolves its id
     * through this map.
     */
    public static final HashMap<Integer, QuickWebSocketTransmitter> transmitters = new HashMap<>();

    private native static void nativeOpen(long nativeHandle);
    
    private native static void nativeReceiveMsg(long nativeHandle, byte[] msg);
    
    private native static void nativeError(long nativeHandle);

    private native static void nativeClosed(long nativeHandle, int reason);
    
    private native static void resetNativeHandleForListener(long nativeHandle);
    
    /**
     * Removing the entry first means that later calls with the same id find nothing and return
     * early. The handle is reset on the native side and then zeroed here, so callbacks that arrive
     * afterwards are not forwarded.
     */
    public static void disConnect(int id) {
        QuickWebSocketTransmitter transmitter = transmitters.remove(id);
        if (transmitter == null) {
            return;
        }
        if (transmitter.nativeHandle != 0) {
            resetNativeHandleForListener(transmitter.nativeHandle);
        }

        transmitter.nativeHandle = 0;

        transmitter.j = true;
        // The flag is set and one waiter on a_2 is woken while the lock is held, and the queue is
        // then cleared and dropped.
        synchronized (transmitter.a_2) {
            transmitter.i = true;
            transmitter.a_2.notify();

            if (transmitter.c_2 != null) {
                transmitter.c_2.clear();
                transmitter.c_2 = null;
            }
        }
        if (transmitter.d != null) {
            transmitter.d.shutdown();
            transmitter.d = null;
        }
        // f and g are closed in separate try blocks, so an IOException from one only gets printed
        // and does not stop the other from being closed.
        if (transmitter.f != null) {
            try {
                transmitter.f.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (transmitter.g != null) {
            try {
                transmitter.g.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        transmitter.f = null;
        transmitter.g = null;
        transmitter.m = null;
    }


    /**
     * The instance's identity hash code serves as its id.
     */
    public static int create() {
        QuickWebSocketTransmitter transmitter = new QuickWebSocketTransmitter();
        int key = transmitter.hashCode();
        transmitters.put(key, transmitter);
        return key;
    }
    
    /**
     * Returns false only for an unknown id or when sending throws. If h is not 2, nothing is sent
     * and true is still returned.
     */
    public static boolean transmitEventDataAsync(int id, byte[] data, Map<String, String> attachments) {

        d transmitter = transmitters.get(id);
        if (transmitter == null) {
            return false;
        }
        try {
            if (transmitter.h == 2) {
                b frame = new b(2, data, false);
                transmitter.a(frame);
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    public static boolean connect(int id, String url, long nativeHandle) {

        QuickWebSocketTransmitter transmitter = transmitters.get(id);
        if (transmitter == null) {
            return false;
        }
        if (TextUtils.isEmpty(url)) {
            Log.e("WebSocketTransmitter", "invalid host: " + url);
            return false;
        }
        if (!url.startsWith("wss://")) {
            url = "wss://" + url;
        }
        URI uri;
        try {
            uri = URI.create(url);
        } catch (Throwable e) {
            Log.e("WebSocketTransmitter", "invalid host: " + url);
            return false;
        }

        // A transmitter whose thread is already set throws instead of returning false, so each one
        // can connect only once.
        if (transmitter.m != null) {
            throw new IllegalStateException("WebSocketClient object is not reusable");
        }

        // The handle is stored before the thread starts, so callbacks from that thread can see it.
        transmitter.nativeHandle = nativeHandle;

        transmitter.j = false;
        transmitter.d = Executors.newCachedThreadPool();
        transmitter.b = new SecureRandom();
        transmitter.c_2 = new ArrayBlockingQueue<>(32);
        transmitter.p = uri;
        transmitter.n = new TreeMap<>();
        transmitter.o = 30_000;
        Log.e("WebSocketTransmitter", "start to connect to the websocket server...");
        // The instance itself is the thread's Runnable. The thread is a daemon, so it does not
        // keep the process alive, and its name carries its thread id.
        transmitter.m = new Thread(transmitter);
        transmitter.m.setDaemon(true);
        transmitter.m.setName("WebSocketConnectReadThread-" + transmitter.m.getId());
        transmitter.m.start();
        return true;
    }

    @Override
    public void onOpen(Map<String, String> headers) {
        
        if (this.nativeHandle != 0) {
            nativeOpen(this.nativeHandle);
        }
    }

    /**
     * Nothing is reported here, and the native side learns of a close only through onClosed.
     */
    @Override
    public void onClosing(int code, String reason) {
        
    }

    @Override
    public void onClosed(int code, String reason) {
        // Map the close code to the reason code passed to native code
        int reasonCode = 3;
        if (code == -3) {
            reasonCode = 2;
        } else if (code == -2) {
            reasonCode = 1;
        }
        if (this.nativeHandle != 0) {
            nativeClosed(this.nativeHandle, com.volcengine.sdkreporter.v2.a.a.a(reasonCode));
        }
    }

    @Override
    public void onMessage(byte[] bytes) {
        
        if (this.nativeHandle != 0) {
            nativeReceiveMsg(this.nativeHandle, bytes);
        }
    }

    @Override
    public void onMessage(String message) {
        
        if (this.nativeHandle != 0) {
            // getBytes uses the platform default charset.
            nativeReceiveMsg(this.nativeHandle, message.getBytes());
        }
    }

    @Override
    public void onError(int code, String reason) {
        
        // The error code and reason are not passed on.
        if (this.nativeHandle != 0) {
            nativeError(this.nativeHandle);
        }
    }
}
