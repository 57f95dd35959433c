/*
 * The foreground service that streams the screen and the playback audio to the paired desktop.
 * StreamStartTask connects over TLS (checked against the pairing's fingerprint), starts capture
 * and the game-audio bridge; every packet goes through sendPacket as a type byte, a big-endian
 * length and the payload (1 video, 2 audio, 3 video config, 4 status). STOP_STREAM, the end of
 * the projection or a lost desktop stop it, and onDestroy broadcasts STREAM_ENDED with
 * errorMessage as its "message".
 */
package com.valvavel.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import app.renlelin.callbacks.BridgeController;
import app.renlelin.callbacks.BridgeRunnable;
import app.renlelin.callbacks.DisplayChangeListener;
import app.renlelin.callbacks.H264Encoder;
import app.renlelin.callbacks.MediaPipelineTask;
import app.renlelin.callbacks.ProjectionStopCallback;
import app.renlelin.callbacks.StreamStartTask;
import app.renlelin.callbacks.TrustAllManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * Helper tasks such as StreamStartTask, MediaPipelineTask and ProjectionStopCallback are handed
 * this instance, so the fields below are state shared by the main thread, the capture thread and
 * worker threads.
 */
public final class ScreenStreamService extends Service {
    /**
     * Static, so it can be read without an instance. It is true from onStartCommand until
     * onDestroy, and postStatus stops reposting once it is false.
     */
    public static volatile boolean running;

    /**
     * Guards mediaProjection, encoder and virtualDisplay. startCapture sets the projection under
     * it and onDestroy takes all three out under it, so setup and teardown on different threads
     * don't interleave.
     */
    public final Object lock = new Object();
    /**
     * Set only after playback recording has started, and cleared at the top of onDestroy before
     * the recorder is stopped and released.
     */
    public final AtomicBoolean audioRunning = new AtomicBoolean();
    /**
     * One stored instance, so onDestroy's removeCallbacks matches the copy that postStatus keeps
     * reposting; a fresh method reference would be a different object and would not be removed.
     */
    public final Runnable statusRunnable = this::postStatus;
    /**
     * Only acts when usbConnected is true; the stop reason is set before stopSelf so the
     * STREAM_ENDED broadcast from onDestroy carries it.
     */
    public final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A stream carried over USB ends when the cable is pulled.
            if (usbConnected && !intent.getBooleanExtra("connected", false)) {
                // Overwrites any earlier message, unlike sendStatus, which keeps the first one.
                errorMessage = getString(R.string.status_disconnected);
                stopSelf();
            }
        }
    };
    public HandlerThread captureThread;
    /**
     * Null until onStartCommand; postStatus, scheduleCapture and startCapture assume it exists.
     */
    public Handler captureHandler;
    public SSLSocket socket;
    /**
     * Stays null until connect succeeds, and sendPacket checks for that.
     */
    public DataOutputStream output;
    public MediaProjection mediaProjection;
    public VirtualDisplay virtualDisplay;
    public H264Encoder encoder;
    public AudioRecord audioRecord;
    public DisplayChangeListener displayListener;
    /**
     * Sent as GameAudio; while it is true the capture is never reported silent.
     */
    public volatile boolean wirelessAdb;
    public volatile boolean bridgeConnected;
    public volatile boolean usbConnected;
    public volatile boolean stopping;
    public volatile boolean bridgeStarting;
    public volatile boolean active;
    public long lastStatusTime;
    public long lastBridgeStart;
    public long lastUpdate;
    public volatile String desktopHost;
    public volatile String token;
    public volatile String fingerprint;
    /**
     * The reason sent when the stream ends; it is null after a normal stop.
     */
    public volatile String errorMessage;
    public volatile int desktopPort;
    /**
     * Taken from the targetFps extra, with 60 when the extra is absent.
     */
    public int targetFps;

    /**
     * Opens the TLS channel to the desktop as pairWithHost does: the certificate must match the
     * SHA-256 fingerprint (lowercase hex), then one Token line goes out and one reply line must
     * say "accepted".
     */
    public static SSLSocket openChannel(String host, int port, String token, String fingerprint) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Whatever the trust manager lets through the handshake, the socket is returned only if
        // the leaf certificate's fingerprint matches below.
        sslContext.init(null, new TrustManager[]{new TrustAllManager(1)}, null);
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
        try {
            // The 7-second read timeout covers the handshake and the wait for the reply line. It
            // is set back to 0 (no timeout) before returning, so an idle stream is not cut off.
            sslSocket.setSoTimeout(7000);
            // Disables Nagle's delay so small packets, such as status and audio, leave at once.
            sslSocket.setTcpNoDelay(true);
            sslSocket.startHandshake();
            // Hashes the DER encoding of the first peer certificate, which is the server's own.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sslSocket.getSession().getPeerCertificates()[0].getEncoded());
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Writes two lowercase hex digits per byte, so -1 gives "ff" and 10 gives "0a";
                // the 32 digest bytes make 64 characters.
                hex.append(String.format(Locale.ROOT, "%02x", b));
            }
            // The expected value must use the same lowercase hex with no separators, so an
            // uppercase or colon-separated fingerprint never matches. A null fingerprint throws,
            // which ends in the catch below.
            if (!MessageDigest.isEqual(hex.toString().getBytes(StandardCharsets.US_ASCII), fingerprint.getBytes(StandardCharsets.US_ASCII))) {
                throw new SecurityException("certificate mismatch");
            }
            OutputStream out = sslSocket.getOutputStream();
            // Sends one JSON line ending in a newline, e.g.
            // {"Token":"…","DeviceName":"<manufacturer> <model>","Platform":"Android <release>"}.
            out.write((new JSONObject().put("Token", token).put("DeviceName", Build.MANUFACTURER + " " + Build.MODEL).put("Platform", "Android " + Build.VERSION.RELEASE) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Reads exactly one reply line; a closed connection or a reply that is not JSON
            // throws, and the socket is then closed below.
            JSONObject reply = new JSONObject(new BufferedReader(new InputStreamReader(sslSocket.getInputStream(), StandardCharsets.UTF_8)).readLine());
            // optString returns an empty string when type is missing, so a reply without it counts
            // as a rejection.
            if (!"accepted".equals(reply.optString("type"))) {
                throw new SecurityException("pairing rejected");
            }
            sslSocket.setSoTimeout(0);
            return sslSocket;
        } catch (Exception e) {
            sslSocket.close();
            throw e;
        }
    }

    /** Writes one packet: the type byte, the payload's length as a big-endian int, the payload. */
    public static void writePacket(DataOutputStream out, int type, byte[] payload) throws IOException {
        // For example, type 4 with a 10-byte payload writes 04 00 00 00 0A and then the 10 bytes,
        // 15 bytes in all. RenleLinAudioBridge uses the same framing.
        out.writeByte(type);
        out.writeInt(payload.length);
        out.write(payload);
        // Flushing after each packet keeps the buffered stream from holding a finished packet
        // back.
        out.flush();
    }

    public final void connect(String host, int port, String token, String fingerprint, boolean usb) throws Exception {
        // Set before the channel opens, so the flag is set even when the connection fails.
        usbConnected = usb;
        socket = openChannel(host, port, token, fingerprint);
        // Buffered so that a packet's three writes leave together at the flush.
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * Synchronized on the service because the encoder callback and the status poster write from
     * different threads; this keeps each packet's header and payload together on the wire.
     */
    public final synchronized void sendPacket(int type, byte[] payload) throws IOException {
        if (output == null) {
            // Packets produced before connect finishes fail here instead of writing to nothing.
            throw new IOException("not connected");
        }
        writePacket(output, type, payload);
    }

    /** Tells the desktop whether game audio comes through the bridge and whether the capture is silent. */
    public final void sendStatus(boolean silent) {
        try {
            // The payload looks like {"GameAudio":false,"Silent":true,"Game":…} and goes out as
            // packet type 4.
            JSONObject status = new JSONObject().put("GameAudio", wirelessAdb).put("Silent", silent).put("Game", BridgeController.findGameLabel(this));
            sendPacket(4, status.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w("ValvaVelCapture", "Status send failed", e);
            // Keeps the first reason if one is already set.
            if (errorMessage == null) {
                errorMessage = getString(R.string.status_disconnected);
            }
            // Any failure here, network or JSON, stops the whole stream.
            stopSelf();
        }
    }

    public final void postStatus() {
        // Once running is false nothing is reposted, so the chain ends.
        if (!running) {
            return;
        }
        // Silent is true only when active is set and the bridge is off. For example, active true
        // with wirelessAdb false reports silent, while wirelessAdb true never does.
        sendStatus(active && !wirelessAdb);
        // Reposts itself every second on the capture thread.
        captureHandler.postDelayed(statusRunnable, 1000);
    }

    public final void scheduleCapture() {
        // The task is posted, so it runs on the capture thread in order with the projection and
        // display callbacks.
        captureHandler.post(new MediaPipelineTask(this, 2));
    }

    public final void startCapture(int resultCode, Intent data) {
        MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
        synchronized (lock) {
            // Builds the projection from the consent result that onStartCommand passed to the
            // start task.
            mediaProjection = manager.getMediaProjection(resultCode, data);
            // Projection callbacks arrive on the capture thread.
            mediaProjection.registerCallback(new ProjectionStopCallback(this), captureHandler);
        }
        displayListener = new DisplayChangeListener(this);
        getSystemService(DisplayManager.class).registerDisplayListener(displayListener, captureHandler);
        // Runs on the calling thread here, unlike scheduleCapture, which posts the same kind of
        // task.
        new MediaPipelineTask(this, 2).run();
        // Playback capture needs API 29; below that audioRecord stays null, which onDestroy
        // checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                    .addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_GAME).addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build();
            AudioFormat format = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48000).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build();
            // The buffer is 3840 × 4 = 15360 bytes. At 4 bytes per 48 kHz stereo frame, that is
            // 3840 frames, or 80 ms of audio.
            audioRecord = new AudioRecord.Builder().setAudioFormat(format).setBufferSizeInBytes(3840 * 4).setAudioPlaybackCaptureConfig(config).build();
            audioRecord.startRecording();
            // Set before the audio thread starts, so the thread sees the flag already true.
            audioRunning.set(true);
            new Thread(new MediaPipelineTask(this, 0), "ValvaVelAudio").start();
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Stops without starting capture when there is no intent or when the notification's stop
        // action arrives.
        if (intent == null || "com.valvavel.mobile.STOP_STREAM".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("valvavel_screen", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens MainActivity; the intent is immutable because nothing is
        // filled in later.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, "valvavel_screen").setSmallIcon(android.R.drawable.presence_video_online).setContentTitle("RenleLin").setContentText(getString(R.string.status_streaming)).setContentIntent(contentIntent).setOngoing(true).build();
        // On API 29 and later the service declares the media-projection type here; recent Android
        // versions require this before a projection can be obtained.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(4101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(4101, notification);
        }
        // Set before the start task runs, so postStatus and the capture code see a live stream.
        running = true;
        targetFps = intent.getIntExtra("targetFps", 60);
        captureThread = new HandlerThread("ValvaVelCapture");
        captureThread.start();
        // The handler must exist before the start thread begins, because startCapture and
        // postStatus use it.
        captureHandler = new Handler(captureThread.getLooper());
        Intent projectionData = intent.getParcelableExtra("permissionData");
        // Connecting is network work, so it runs on its own thread rather than the main thread.
        new Thread(new StreamStartTask(this, intent.getStringExtra("host"), intent.getIntExtra("port", 0), intent.getStringExtra("token"), intent.getStringExtra("fingerprint"), intent.getIntExtra("resultCode", 0), projectionData), "ValvaVelStart").start();
        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // These flags go down first, so the status loop and capture tasks stop before their
        // resources are released.
        running = false;
        stopping = true;
        audioRunning.set(false);
        if (captureHandler != null) {
            // Drops the pending status repost.
            captureHandler.removeCallbacks(statusRunnable);
        }
        try {
            unregisterReceiver(stopReceiver);
        } catch (IllegalArgumentException notRegistered) {
            // The receiver is registered only once the stream has started.
        }
        if (displayListener != null) {
            getSystemService(DisplayManager.class).unregisterDisplayListener(displayListener);
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
        }
        // The projection is taken out and the fields are nulled under lock so other threads see
        // them gone; stop runs after the lock is released.
        MediaProjection projection;
        synchronized (lock) {
            projection = mediaProjection;
            mediaProjection = null;
            if (encoder != null) {
                // The encoder is closed before the virtual display is released.
                encoder.close();
                encoder = null;
            }
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
        }
        if (projection != null) {
            projection.stop();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.w("ValvaVelCapture", "Socket close failed", e);
        }
        // Runs BridgeRunnable on its own thread so onDestroy does not wait for it.
        new Thread(new BridgeRunnable(), "RenleLinBridgeStop").start();
        if (captureThread != null) {
            // quitSafely lets messages that are already due run, then stops the looper; delayed
            // posts due later are dropped.
            captureThread.quitSafely();
        }
        // Delivery is limited to this app, and the message is errorMessage, which is null after a
        // normal stop.
        sendBroadcast(new Intent("com.valvavel.mobile.STREAM_ENDED").putExtra("message", errorMessage).setPackage(getPackageName()));
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
