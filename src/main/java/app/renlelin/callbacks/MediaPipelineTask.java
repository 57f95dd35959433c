/*
 * Three background jobs of the screen stream service, chosen by kind: 0 pumps captured audio to
 * the desktop and watches it for silence, 1 starts the bridge off the audio thread, and any other
 * value rebuilds the H.264 encoder and virtual display for the current screen size. The audio loop
 * and the bridge job share the service's wirelessAdb, bridgeStarting and lastBridgeStart fields.
 * The loop sets bridgeStarting before spawning kind 1, and kind 1 clears it when done, so the loop
 * spawns no second start while one is pending. The encoder job holds the service lock for the
 * whole rebuild.
 */
package app.renlelin.callbacks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.valvavel.mobile.GameAudioActivity;
import com.valvavel.mobile.R;
import com.valvavel.mobile.ScreenStreamService;

import events.ServiceEventCallback;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public final class MediaPipelineTask implements Runnable {
    public final int kind;
    public final ScreenStreamService service;

    public MediaPipelineTask(ScreenStreamService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ScreenStreamService svc = service;
                // Each full 3840-byte read is sent as-is; shorter reads are copied down to their
                // length before sending.
                byte[] audioBuffer = new byte[3840];
                while (svc.audioRunning.get()) {
                    // Read mode 0 is AudioRecord.READ_BLOCKING, so the loop waits for data and
                    // only re-checks audioRunning between reads.
                    int bytesRead = svc.audioRecord.read(audioBuffer, 0, 3840, 0);

                    // A negative result ends the loop; the warning is only logged while the loop
                    // was still meant to run, so a read that fails because capture was stopped
                    // stays quiet.
                    if (bytesRead < 0) {
                        if ((svc.audioRunning.get())) {
                            Log.w("ValvaVelCapture", "Audio read error " + bytesRead);
                            return;
                        }
                        return;
                    }

                    if (bytesRead > 0) {
                        long now = SystemClock.elapsedRealtime();
                        // Once the bridge has stopped, wirelessAdb is cleared so silence detection
                        // resumes.
                        if (svc.wirelessAdb && !BridgeController.bridgeRunning)
                            svc.wirelessAdb = false;
                        // Silence detection only runs while neither the wireless bridge nor a
                        // bridge connection carries the session.
                        if (!svc.wirelessAdb && !svc.bridgeConnected) {
                            // The buffer counts as silent unless a 16-bit sample exceeds 64
                            boolean silent = true;
                            for (int j = 0; j + 1 < bytesRead; j += 2) {
                                // Little-endian 16-bit sample: the low byte is masked to unsigned
                                // and the high byte keeps its sign, e.g. bytes 0x10 then 0xFF give
                                // -240.
                                short sample = (short) (audioBuffer[j] & 255 | audioBuffer[j + 1] << 8);
                                if (Math.abs(sample) > 64) {
                                    // Any loud sample resets the silence timer, so the 8000 ms
                                    // count starts again.
                                    svc.lastStatusTime = 0L;
                                    silent = false;
                                    break;
                                }
                            }
                            if (silent) {
                                // A bridge restart is only considered when neither USB nor a
                                // bridge connection is up, or when the service is stopping.
                                if (((!(svc.usbConnected) && !(svc.bridgeConnected)) || svc.stopping)) {
                                    // Restarts are at least 5000 ms apart, need a known desktop
                                    // host, a pairing and wireless debugging enabled, and are
                                    // skipped while one is already starting; the work runs on its
                                    // own thread so the audio loop keeps reading.
                                    if (((!(svc.bridgeStarting) && now - svc.lastBridgeStart >= 5000L && svc.desktopHost != null) && BridgeController.isPaired(svc) && BridgeController.isWirelessDebuggingEnabled(svc))) {
                                        svc.lastBridgeStart = now;
                                        svc.bridgeStarting = true;
                                        (new Thread(new MediaPipelineTask(svc, 1), "RenleLinBridgeStart")).start();
                                    }
                                }
                                // active marks that the silence alert has fired; once set, the
                                // silence timer is no longer checked.
                                if (!(svc.active)) {
                                    if (svc.lastStatusTime == 0L) {
                                        svc.lastStatusTime = now;
                                    } else if (now - svc.lastStatusTime >= 8000L) {
                                        svc.active = true;
                                        // The alert only runs on Android 11 and later; on older
                                        // versions active is still set, so the check is not
                                        // repeated.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            svc.sendBroadcast(new Intent("com.valvavel.mobile.GAME_SILENT").setPackage(svc.getPackageName()));
                                            Intent gameAudioIntent = new Intent(svc, GameAudioActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            PendingIntent contentIntent = PendingIntent.getActivity(svc, 1, gameAudioIntent, PendingIntent.FLAG_IMMUTABLE);
                                            SharedPreferences prefs = svc.getSharedPreferences("game_audio", Context.MODE_PRIVATE);
                                            // The high-importance notification is shown only the
                                            // first time ever, tracked by a preference flag that
                                            // is written before it is posted.
                                            if (!prefs.getBoolean("silenceAlertShown", false)) {
                                                prefs.edit().putBoolean("silenceAlertShown", true).apply();
                                                NotificationManager manager = svc.getSystemService(NotificationManager.class);
                                                manager.createNotificationChannel(new NotificationChannel("renlelin_game_audio", svc.getString(R.string.game_audio_title), NotificationManager.IMPORTANCE_HIGH));
                                                Notification notification = new Notification.Builder(svc, "renlelin_game_audio").setSmallIcon(android.R.drawable.ic_lock_silent_mode).setContentTitle(svc.getString(R.string.game_audio_cloning)).setContentText(svc.getString(R.string.game_audio_cloning_message)).setContentIntent(contentIntent).setAutoCancel(true).build();
                                                manager.notify(4103, notification);
                                            }
                                            // The ongoing notification 4101 is replaced with a
                                            // silent-status text that opens the game audio screen.
                                            NotificationManager manager = svc.getSystemService(NotificationManager.class);
                                            Notification notification = new Notification.Builder(svc, "valvavel_screen").setSmallIcon(android.R.drawable.presence_video_online).setContentTitle("RenleLin").setContentText(svc.getString(R.string.game_audio_silent_status)).setContentIntent(contentIntent).setOngoing(true).setOnlyAlertOnce(true).build();
                                            manager.notify(4101, notification);
                                        }
                                    }
                                }
                            }
                        }
                        // At most every 3000 ms, the peak absolute sample of the current buffer is
                        // logged.
                        if (now - svc.lastUpdate >= 3000L) {
                            int peak = 0;
                            for (int j = 0; j + 1 < bytesRead; j += 2) {
                                int sample = (short) (audioBuffer[j] & 255 | audioBuffer[j + 1] << 8);
                                peak = Math.max(peak, Math.abs(sample));
                            }
                            Log.i("RenleLinAudio", "PCM peak=" + peak + "/32768 bytes=" + bytesRead);
                            svc.lastUpdate = now;
                        }
                        try {
                            // The same array is refilled by the next read, so a full buffer sent
                            // without copying relies on sendPacket not holding it after returning.
                            byte[] payload = (bytesRead == 3840) ? audioBuffer : Arrays.copyOf(audioBuffer, bytesRead);
                            svc.sendPacket(2, payload);
                        } catch (Exception error) {
                            Log.e("ValvaVelCapture", "Audio send failed", error);
                            return;
                        }
                    }
                }
                return;
            }
            case 1: {
                ScreenStreamService svc = service;
                // startBridge's result decides whether wireless ADB is now the active path;
                // bridgeStarting is cleared only after it returns, which lets the audio loop try
                // again after its 5000 ms gap.
                svc.wirelessAdb = BridgeController.startBridge(svc, svc.desktopHost, svc.desktopPort, svc.token, svc.fingerprint);
                svc.bridgeStarting = false;
                svc.sendStatus(false);
                // On success the one-time silence alert 4103 is withdrawn and the ongoing
                // notification 4101 shows the wireless ADB status.
                if (svc.wirelessAdb) {
                    NotificationManager manager = svc.getSystemService(NotificationManager.class);
                    manager.cancel(4103);
                    Notification notification = new Notification.Builder(svc, "valvavel_screen").setSmallIcon(android.R.drawable.presence_video_online).setContentTitle("RenleLin").setContentText(svc.getString(R.string.wireless_adb_active)).setOngoing(true).build();
                    manager.notify(4101, notification);
                }
                return;
            }
            default: {
                ScreenStreamService svc = service;
                // Without a media projection there is nothing to capture, so the rebuild is
                // skipped.
                synchronized (svc.lock) {
                    if (svc.mediaProjection == null) {
                        return;
                    }

                    // The old surface is detached from the display before the encoder that owns it
                    // is closed.
                    if (svc.virtualDisplay != null) {
                        svc.virtualDisplay.setSurface(null);
                    }
                    if (svc.encoder != null) {
                        svc.encoder.close();
                        svc.encoder = null;
                    }
                    DisplayMetrics realMetrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) svc.getSystemService("window");
                    wm.getDefaultDisplay().getRealMetrics(realMetrics);
                    // The shorter side is capped at 1080 pixels and never upscaled, e.g. 1440x3120
                    // gives scale 0.75 and 1080x2340; & ~1 below rounds each side down to even,
                    // with a minimum of 2.
                    float scale = Math.min(1.0F, 1080.0F / Math.min(realMetrics.widthPixels, realMetrics.heightPixels));
                    int width = Math.max(2, ((int) ((float) realMetrics.widthPixels * scale)) & ~1);
                    int height = Math.max(2, ((int) ((float) realMetrics.heightPixels * scale)) & ~1);
                    int fps = svc.targetFps;
                    boolean highFps = fps >= 120;
                    // Targets of 120 fps or more get 24000000 bps, all others 12000000.
                    int bitrate = highFps ? 24000000 : 12000000;

                    try {
                        svc.encoder = new H264Encoder(width, height, bitrate, fps, new ServiceEventCallback(19, svc));
                    } catch (Exception error) {
                        // Only a failure at 120 fps or more gets a retry at 60 fps and 12000000
                        // bps; any other failure, or a failed retry, is rethrown unchecked.
                        if (!highFps) {
                            throw new IllegalStateException(error);
                        }
                        try {
                            // fps is lowered before the retry so the config packet below reports
                            // the rate actually used.
                            fps = 60;
                            svc.encoder = new H264Encoder(width, height, 12000000, 60, new ServiceEventCallback(19, svc));
                        } catch (Exception errorFallback) {
                            throw new IllegalStateException(errorFallback);
                        }
                        Log.w("ValvaVelEncoder", "120 FPS unsupported; using 60 FPS", error);
                    }

                    try {
                        // The stream config, holding the codec, size and the fps finally in use,
                        // is sent as UTF-8 JSON in packet type 3 before the display is pointed at
                        // the new surface.
                        JSONObject config = new JSONObject().put("Codec", "h264").put("Width", width).put("Height", height).put("Fps", fps);
                        byte[] payload = config.toString().getBytes(StandardCharsets.UTF_8);
                        svc.sendPacket(3, payload);
                    } catch (Exception exc) {
                        throw new IllegalStateException(exc);
                    }
                    // The first run creates a mirroring virtual display on the encoder's input
                    // surface; later runs keep that display and only resize it and re-point it to
                    // the new surface.
                    if (svc.virtualDisplay == null)
                        svc.virtualDisplay = svc.mediaProjection.createVirtualDisplay("RenleLin", width, height, realMetrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, svc.encoder.inputSurface, null, svc.captureHandler);
                    else {
                        svc.virtualDisplay.resize(width, height, realMetrics.densityDpi);
                        svc.virtualDisplay.setSurface(svc.encoder.inputSurface);
                    }
                    Log.i("ValvaVelCapture", "H264 surface " + width + "x" + height + " @ " + fps);
                }
            }
        }
    }
}
