/*
 * Robolectric shadows that `StreamingTest` installs through `@Config` so the streaming code can
 * run without a device. The manager shadow hands out a `MediaProjection` whose calls go to
 * `Projection`. That shadow records callbacks so `stop()` can report the stop to them. `Encoder`
 * produces one 64-byte output buffer about every 16 ms, the first flagged as codec config.
 * `RecordBuilder` turns every built `AudioRecord` into a 48 kHz stereo recorder, whose bytes come
 * from the `ShadowAudioRecord` source the test installs.
 */
package com.valvavel.mobile;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Device stand-ins for the tests where Robolectric has none: a granted screen projection, an
 * encoder whose input surface yields a codec config and then frames, and playback capture
 * recorded through Robolectric's AudioRecord.
 */
final class StreamShadows {
    private StreamShadows() {
    }

    @Implements(MediaProjectionManager.class)
    public static class ProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) {
            // Creates the projection without a constructor; with `Projection` registered, its
            // shadowed calls land there. The result code and data are ignored, so any capture
            // result is treated as granted.
            return Shadow.newInstanceOf(MediaProjection.class);
        }
    }

    @Implements(MediaProjection.class)
    public static class Projection {
        /**
         * Kept so `stop()` can call every registered callback's `onStop`, in the order they were
         * registered.
         */
        private final List<MediaProjection.Callback> callbacks = new ArrayList<>();

        @Implementation
        protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
            callbacks.add(callback);
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // No display is created; the caller receives null, and frames come only from
            // `Encoder`.
            return null;
        }

        @Implementation
        protected IMediaProjection getProjection() {
            // A proxy that answers each boolean method with true and every other method with null.
            return (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                    (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null);
        }

        @Implementation
        protected void stop() {
            for (MediaProjection.Callback callback : callbacks) {
                callback.onStop();
            }
        }
    }

    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        /**
         * Counts output buffers handed out; it sets both the timestamp and whether the
         * codec-config flag is set.
         */
        private int produced;

        @Implementation
        protected Surface createInputSurface() {
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            try {
                // The 16 ms sleep paces output near 60 per second. An interrupt returns
                // `INFO_TRY_AGAIN_LATER` instead of a buffer.
                Thread.sleep(16);
            } catch (InterruptedException e) {
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            // The timestamp is computed from the old count before `produced++`. For example, the
            // first buffer gets 0 µs and the config flag, and the second gets 16666 µs with no
            // flag.
            info.set(0, 64, produced * 16_666L, produced++ == 0 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
            // Always index 0, which the buffer and release methods below accept without checking.
            return 0;
        }

        @Implementation
        protected ByteBuffer getOutputBuffer(int index) {
            // A new zeroed buffer each time, sized to match the 64 bytes that `info` reports.
            return ByteBuffer.allocate(64);
        }

        @Implementation
        protected void releaseOutputBuffer(int index, boolean render, boolean updatePts, long timeNs) {
        }

        @Implementation
        protected void signalEndOfInputStream() {
        }

        @Implementation
        protected String getCanonicalName() {
            return "stand-in.avc.encoder";
        }
    }

    @Implements(AudioRecord.Builder.class)
    public static class RecordBuilder {
        @Implementation
        protected AudioRecord build() {
            // Ignores the builder's settings: 48 kHz stereo 16-bit with a 15360-byte buffer (3840
            // × 4). Reads come from the test's `ShadowAudioRecord` source.
            return new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, 3840 * 4);
        }
    }
}
