/*
 * Queues JPEG arrays per reader surface, posts the listener after latencyMs per frame, and returns
 * each frame as a one-plane JPEG image.
 */
package com.dratevel.picbox.stubs;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the phone's camera output queue, android.media.ImageReader, as a Robolectric shadow:
 * its surface takes the JPEG frames that {@link StandInCaptureSession} exposes, its listener runs on
 * its handler for each after the pipeline's latency (none unless a test sets one), and
 * acquireNextImage hands them back with plane 0 holding the JPEG bytes.
 */
@Implements(ImageReader.class)
public class StandInImageReader {
    public static long latencyMs;
    private static final Map<Surface, StandInImageReader> READERS = Collections.synchronizedMap(new HashMap<>());

    @RealObject private ImageReader reader;
    private final Surface surface = new Surface();
    private final Queue<byte[]> frames = new ConcurrentLinkedQueue<>();
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;

    static StandInImageReader of(Surface target) { return READERS.get(target); }

    int width() { return reader.getWidth(); }
    int height() { return reader.getHeight(); }

    /** A frame reaches the reader: queued, then announced on the listener's handler. */
    void deliver(byte[] jpeg) {
        frames.add(jpeg);
        if (listener != null) handler.postDelayed(() -> listener.onImageAvailable(reader), latencyMs);
    }

    @Implementation
    protected Surface getSurface() { READERS.put(surface, this); return surface; }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener l, Handler h) { listener = l; handler = h; }

    /**
     * Never throws, unlike Android, which throws IllegalStateException once maxImages images are
     * held unclosed.
     */
    @Implementation
    protected Image acquireNextImage() {
        byte[] jpeg = frames.poll();
        return jpeg == null ? null : new JpegImage(jpeg, width(), height());
    }

    @Implementation
    protected void close() { READERS.remove(surface); frames.clear(); }

    private static final class JpegImage extends Image {
        private final Plane plane;
        private final int w, h;
        private final long timestamp = System.nanoTime();

        JpegImage(byte[] jpeg, int w, int h) {
            this.w = w; this.h = h;
            plane = new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            };
        }
        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return w; }
        @Override public int getHeight() { return h; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return new Plane[]{plane}; }
        /**
         * Does nothing, unlike Android, where closing an Image frees its buffer for the reader.
         */
        @Override public void close() { }
    }
}
