package app.renlelin.callbacks;

import android.media.AudioRecord;

import java.util.concurrent.ArrayBlockingQueue;

public final class VoiceCapture {
    public final String tag;
    public final AudioRecord recorder;
    public final int sampleRate;
    public final ArrayBlockingQueue frameQueue = new ArrayBlockingQueue<>(8);
    public volatile boolean running = true;
    public double gainLevel = 1.0;
    public final float[] frameBuffer = new float[16];
    public volatile double gainScale = 1.0d;
    public boolean firstFrame = true;
    public volatile int peak;
    public double frameSum;
    public int speechFrames;
    public double speechEnergy;
    public static final float[] windowCoefficients = new float[48];

    public VoiceCapture(String tag, AudioRecord recorder, int sampleRate) {
        this.tag = tag;
        this.recorder = recorder;
        this.sampleRate = sampleRate;
        Thread thread = new Thread(new androidx.activity.b(12, this), util.StringHelper.concat("RenleLinVoice-", tag));
        thread.setDaemon(true);
        thread.start();
    }

    public final String describeStats() {
        String perceptionSummary = this.tag + " peak=" + this.peak + " gain=" + ((double) Math.round(this.gainLevel * this.gainScale * 10.0d) / 10.0d) + " speechRms=" + (this.speechFrames == 0 ? 0 : Math.round(Math.sqrt(this.speechEnergy / this.speechFrames)));
        this.peak = 0;
        this.speechEnergy = 0.0d;
        this.speechFrames = 0;
        return perceptionSummary;
    }

    // Blackman-windowed sinc low-pass filter taps
    static {
        float[] coefficients = windowCoefficients;
        for (int i = 0; i < 48; i++) {
            double position = i - 23.5d;
            double sinc = position == 0.0d ? 1.0d : Math.sin(0.9424777960769379d * position) / (0.9424777960769379d * position);
            double window = (0.42d - Math.cos((6.283185307179586d * i) / 47.0d) * 0.5d) + (Math.cos((12.566370614359172d * i) / 47.0d) * 0.08d);
            coefficients[i] = (float) (0.8999999999999999d * sinc * window);
        }
    }
}
