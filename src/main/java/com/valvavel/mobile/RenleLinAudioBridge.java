/*
 * The game-audio bridge. BridgeController.startBridge runs it through an ADB shell with
 * app_process, so it has the shell's right to record what the phone plays (remote submix) even
 * where a game opts out of playback capture. It records at 16 kHz, reads the audio through
 * VoiceCapture, which brings it to 48 kHz, connects
 * to the desktop as ScreenStreamService does and sends the frames as audio packets (type 2,
 * 48 kHz 16-bit stereo, as the service sends them). What it prints goes back to the app's log.
 */
package com.valvavel.mobile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import app.renlelin.callbacks.VoiceCapture;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

public final class RenleLinAudioBridge {
    public static void main(String[] args) throws Exception {
        String serverIp = args[0];
        int port = Integer.parseInt(args[1]);
        String token = args[2];
        String fingerprint = args[3];
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 3840 * 4);
        recorder.startRecording();
        VoiceCapture capture = new VoiceCapture("game", recorder, 16000);
        try (SSLSocket socket = ScreenStreamService.openChannel(serverIp, port, token, fingerprint)) {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            System.out.println("bridge connected to " + serverIp + ":" + port);
            long lastStats = SystemClock.elapsedRealtime();
            while (capture.running) {
                short[] frame = (short[]) capture.frameQueue.poll(1, TimeUnit.SECONDS);
                if (frame == null) {
                    continue;
                }
                // Each mono sample goes to both channels, little-endian.
                byte[] payload = new byte[frame.length * 4];
                for (int i = 0; i < frame.length; i++) {
                    payload[4 * i] = payload[4 * i + 2] = (byte) frame[i];
                    payload[4 * i + 1] = payload[4 * i + 3] = (byte) (frame[i] >> 8);
                }
                ScreenStreamService.writePacket(out, 2, payload);
                if (SystemClock.elapsedRealtime() - lastStats >= 3000L) {
                    System.out.println(capture.describeStats());
                    lastStats = SystemClock.elapsedRealtime();
                }
            }
        } catch (InterruptedException stopped) {
            System.out.println("bridge stopped");
        } finally {
            capture.running = false;
            recorder.stop();
            recorder.release();
        }
    }
}
