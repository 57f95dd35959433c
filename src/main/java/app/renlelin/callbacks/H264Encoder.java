/*
 * Runs a MediaCodec AVC encoder whose input is a Surface. The constructor configures a
 * constant-bitrate, low-latency format, creates the input surface, starts the codec and starts a
 * drain thread. That thread hands each encoded buffer to ServiceEventCallback.sendH264 with its
 * timestamp and a codec-config flag. The running flag is shared by the drain thread and close.
 * Frames are rendered into inputSurface between construction and close.
 */
package app.renlelin.callbacks;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import events.ServiceEventCallback;

/// Low-latency H.264 AVC encoder that takes its frames from an input surface.
public final class H264Encoder implements AutoCloseable {
    public final MediaCodec encoder;
    public final Surface inputSurface;
    public final Thread drainThread;
    /**
     * Starts true. close sets it false through getAndSet, so only the first close does any work.
     */
    public final AtomicBoolean running = new AtomicBoolean(true);
    public final ServiceEventCallback callback;

    public H264Encoder(final int width, final int height, final int bitrate, final int frameRate, final ServiceEventCallback callback) throws IOException {
        this.callback = callback;

        final var format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Asks for a key frame every 5 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        // Request real-time priority, no B-frame reordering, and an elevated operating rate.
        format.setInteger(MediaFormat.KEY_PRIORITY, 0);
        // Example: 60 fps gives an operating rate of 120, and 144 fps gives 144.
        format.setInteger(MediaFormat.KEY_OPERATING_RATE, Math.max(frameRate, 120));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
            format.setFloat("max-fps-to-encoder", frameRate);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A latency of 1 asks the codec to hold at most one frame before it outputs.
            format.setInteger(MediaFormat.KEY_LATENCY, 1);
        }

        this.encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // MediaCodec requires this order: configure, then createInputSurface, then start. If any
        // step throws, the codec is released and the exception rethrown. An IOException from
        // createEncoderByType happens before this block.
        try {
            this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.inputSurface = this.encoder.createInputSurface();
            this.encoder.start();
        } catch (final RuntimeException e) {
            this.encoder.release();
            throw e;
        }
        // Drains encoded output to the callback until the encoder is closed.
        this.drainThread = new Thread(() -> {
            final var info = new MediaCodec.BufferInfo();
            while (this.running.get()) {
                try {
                    // Waits at most 40000 µs (40 ms), so the loop re-checks running at least that
                    // often. Negative indexes, such as try-again or format-changed, are skipped.
                    final int index = this.encoder.dequeueOutputBuffer(info, 40000);
                    if (index < 0) {
                        continue;
                    }
                    final var output = this.encoder.getOutputBuffer(index);
                    // Position and limit narrow the buffer to the encoded bytes. Empty buffers are
                    // released without being sent.
                    if (output != null && info.size > 0) {
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        callback.sendH264(output, info.presentationTimeUs, (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0);
                    }
                    // The buffer goes back to the codec as soon as sendH264 returns, so the
                    // callback must be finished with it by then.
                    this.encoder.releaseOutputBuffer(index, false);
                } catch (final Exception e) {
                    // Errors after close are expected once the codec stops, so they are not
                    // logged. Any exception ends the loop.
                    if (this.running.get()) {
                        Log.w("ValvaVelEncoder", "Drain stopped", e);
                    }
                    break;
                }
            }
        }, "StreamGameH264Drain");
        this.drainThread.start();
        Log.i("ValvaVelEncoder", this.encoder.getName() + " " + width + "x" + height + " @ " + frameRate + "fps " + bitrate);
    }

    /// Stops the drain thread and releases the encoder resources.
    @Override
    public void close() {
        if (!this.running.getAndSet(false)) {
            return;
        }
        // Signals end of input, waits up to 500 ms for the drain thread, then stops and releases
        // the codec, and releases the surface last. An interrupt during the wait is restored, and
        // the cleanup continues.
        try { this.encoder.signalEndOfInputStream(); } catch (final Exception ignored) {}
        try { this.drainThread.join(500); } catch (final InterruptedException e) { Thread.currentThread().interrupt(); }
        try { this.encoder.stop(); } catch (final Exception ignored) {}
        this.encoder.release();
        this.inputSurface.release();
    }

}
