/*
 * Per-source voice capture that runs its own daemon thread from construction on. The thread turns
 * recorder reads into upsampled, gain-adjusted 16-bit frames held in a bounded queue for a
 * consumer to take. It also writes peak and the speech counters, which describeStats reads and
 * resets from the caller's thread. Setting running to false ends the thread after its current
 * read.
 */
package app.renlelin.callbacks;

import android.media.AudioRecord;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

public final class VoiceCapture {
    public final String tag;
    public final AudioRecord recorder;
    public final int sampleRate;
    /**
     * Holds up to 8 short[] frames; the producer never blocks on it, so a slow consumer loses the
     * newest frames rather than stalling capture.
     */
    public final ArrayBlockingQueue frameQueue = new ArrayBlockingQueue<>(8);
    public volatile boolean running = true;
    public double gainLevel = 1.0;
    public final float[] frameBuffer = new float[16];
    /**
     * Multiplied with gainLevel on each frame; volatile so a change from another thread applies
     * from the next frame.
     */
    public volatile double gainScale = 1.0d;
    public boolean firstFrame = true;
    /**
     * Largest absolute output sample since the last describeStats call.
     */
    public volatile int peak;
    public double frameSum;
    public int speechFrames;
    public double speechEnergy;
    public static final float[] windowCoefficients = new float[48];

    public VoiceCapture(String tag, AudioRecord recorder, int sampleRate) {
        this.tag = tag;
        this.recorder = recorder;
        this.sampleRate = sampleRate;
        // The thread starts inside the constructor, after all field initialisers have run; as a
        // daemon it does not keep the process alive.
        Thread thread = new Thread(this::captureLoop, util.StringHelper.concat("RenleLinVoice-", tag));
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads 20 ms of 16-bit PCM at a time from recorder while running and upsamples it three times
     * (two zeros after each sample, low-passed by windowCoefficients, whose gain of 3 restores the
     * level), applies gainLevel * gainScale, keeps peak and the speech stats that describeStats
     * reports, and offers each frame to frameQueue (a full queue drops the frame).
     */
    public final void captureLoop() {
        // One frame is 1/50 s of input, e.g. 960 samples at 48000 Hz, giving 2880 output samples;
        // the minimum of 1 keeps rates under 50 reading.
        final int frameSize = Math.max(1, sampleRate / 50);
        final short[] input = new short[frameSize];
        // The delay line persists across frames, so the filter runs continuously over frame
        // boundaries.
        final float[] delay = new float[windowCoefficients.length];
        while (running) {
            final int read = recorder.read(input, 0, frameSize);
            if (read < 0) {
                Log.w("RenleLinVoice", tag + " read error " + read);
                running = false;
                return;
            }
            final double gain = gainLevel * gainScale;
            final short[] frame = new short[read * 3];
            double energy = 0.0d;
            for (int i = 0; i < frame.length; i++) {
                // Shifts the 48-tap delay line by one, leaving room for the newest value at index
                // 0.
                System.arraycopy(delay, 0, delay, 1, delay.length - 1);
                // Every third output position takes the next input sample and the other two are
                // zero, e.g. input a, b gives a, 0, 0, b, 0, 0.
                delay[0] = i % 3 == 0 ? input[i / 3] : 0.0f;
                double filtered = 0.0d;
                for (int k = 0; k < delay.length; k++) {
                    filtered += delay[k] * windowCoefficients[k];
                }
                // Clamped to the 16-bit range before narrowing, so high gain saturates instead of
                // wrapping.
                final int value = (int) Math.max(-32768L, Math.min(32767L, Math.round(filtered * gain)));
                frame[i] = (short) value;
                peak = Math.max(peak, Math.abs(value));
                energy += (double) value * value;
            }
            // A frame counts as speech when its RMS level is above -40 dBFS.
            if (read > 0 && energy / frame.length > 327.68d * 327.68d) {
                // speechEnergy sums the mean square of each speech frame; describeStats takes the
                // root of their average.
                speechFrames++;
                speechEnergy += energy / frame.length;
            }
            // An empty read yields an empty frame, which is not queued.
            if (read > 0) {
                frameQueue.offer(frame);
            }
        }
    }

    public final String describeStats() {
        // Gain is shown to one decimal, e.g. 1.0 * 1.25 gives 1.3 because Math.round rounds 12.5
        // up; speechRms is 0 when no speech frames were seen.
        String perceptionSummary = this.tag + " peak=" + this.peak + " gain=" + ((double) Math.round(this.gainLevel * this.gainScale * 10.0d) / 10.0d) + " speechRms=" + (this.speechFrames == 0 ? 0 : Math.round(Math.sqrt(this.speechEnergy / this.speechFrames)));
        // The counters reset on each call, so every summary covers only the time since the
        // previous call.
        this.peak = 0;
        this.speechEnergy = 0.0d;
        this.speechFrames = 0;
        return perceptionSummary;
    }

    // Blackman-windowed sinc low-pass filter taps
    static {
        float[] coefficients = windowCoefficients;
        for (int i = 0; i < 48; i++) {
            // Taps are centred on 23.5, midway between indices 23 and 24, which makes the filter
            // symmetric.
            double position = i - 23.5d;
            double sinc = position == 0.0d ? 1.0d : Math.sin(0.9424777960769379d * position) / (0.9424777960769379d * position);
            double window = (0.42d - Math.cos((6.283185307179586d * i) / 47.0d) * 0.5d) + (Math.cos((12.566370614359172d * i) / 47.0d) * 0.08d);
            coefficients[i] = (float) (0.8999999999999999d * sinc * window);
        }
    }
}
