/*
 * The simulated link between the device and the speed-test servers (the internet stand-in's and the
 * gateway's): each connection runs at a fixed rate, downstream twice as fast as upstream, and the
 * bytes moved are counted as the device's traffic (answered by ShadowTrafficStats). Loaded outside
 * Robolectric's sandbox, so both servers share it.
 */
package com.telvetor.standin.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

public final class Link {
    /** Bytes per second of one connection. */
    static final long DOWN_RATE = 2 << 20, UP_RATE = 1 << 20;
    /** Bytes the device received (servers sent) and sent (servers received). */
    private static final AtomicLong received = new AtomicLong(), sent = new AtomicLong();

    private Link() {
    }

    public static long deviceReceived() {
        return received.get();
    }

    public static long deviceSent() {
        return sent.get();
    }

    /** Sends count bytes of chunk (repeated) to the device at the downstream rate. */
    public static void send(OutputStream out, byte[] chunk, long count) throws IOException {
        long start = System.nanoTime();
        for (long done = 0; done < count; ) {
            int n = (int) Math.min(chunk.length, count - done);
            out.write(chunk, 0, n);
            done += n;
            received.addAndGet(n);
            pace(start, done, DOWN_RATE);
        }
    }

    /** Reads the device's upload to its end at the upstream rate; returns its size. */
    public static long receive(InputStream in) throws IOException {
        long start = System.nanoTime(), done = 0;
        byte[] buffer = new byte[16 << 10];
        for (int n; (n = in.read(buffer)) != -1; ) {
            done += n;
            sent.addAndGet(n);
            pace(start, done, UP_RATE);
        }
        return done;
    }

    private static void pace(long start, long done, long rate) throws IOException {
        long wait = (start + done * 1_000_000_000L / rate - System.nanoTime()) / 1_000_000L;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
    }
}
