/*
 * Runs the game-audio bridge and keeps its state in static fields shared across threads.
 * startBridge stops any earlier stream, then requires Android 11 or later, completed pairing and
 * Wireless debugging. It connects through the single AdbKeyConnectionManager and opens a shell
 * stream that runs RenleLinAudioBridge from the app's APK with app_process. A daemon thread copies
 * the bridge's output into logLines. startBridge and stopBridge synchronize on the class, and
 * status, bridgeRunning and adbStream are volatile so other threads can read them.
 */
package app.renlelin.callbacks;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.valvavel.mobile.ScreenStreamService;
import com.valvavel.mobile.RenleLinAudioBridge;

import io.github.muntashirakon.adb.AdbStream;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

import org.bouncycastle.operator.OperatorCreationException;

/**
 * Helpers for the game-audio bridge: Wireless debugging state, the ADB connection that launches
 * the audio bridge, and a log buffer for the diagnostics report.
 */
public abstract class BridgeController
{
    // Recent log lines, included in the diagnostics report.
    public static final ArrayDeque<String> logLines = new ArrayDeque<>();

    // Lazily created adb key manager, reused for reconnects.
    public static AdbKeyConnectionManager connectionManager;

    // Supported games: package name and display label.
    public static final String[][] knownGames = {
            { "com.garena.game.kgth", "ROV" },
            { "com.garena.game.kgvn", "Liên Quân" },
            { "com.garena.game.kgtw", "傳說對決" },
            { "com.levelinfinite.sgameGlobal", "Honor of Kings" },
    };

    // Reason the last bridge start failed, or null after a successful start.
    public static volatile String status;
    /**
     * True from a successful start until stopBridge runs or the reader thread reaches the end of
     * the current stream's output.
     */
    public static volatile boolean bridgeRunning;
    /**
     * The reader thread compares this field with its own stream to tell whether that stream is
     * still the current one.
     */
    public static volatile AdbStream adbStream;

    // True once Developer options are enabled.
    public static boolean isDevelopmentEnabled(final Context context) {
        return Settings.Global.getInt(
                context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }

    /**
     * Returns the label of the first installed game in array order. An absent package makes
     * getPackageInfo throw, and the loop moves on to the next entry. Returns null when no listed
     * game is installed.
     */
    public static String findGameLabel(final ScreenStreamService context) {
        for (var i = 0; i < knownGames.length; i++) {
            try { context.getPackageManager().getPackageInfo(knownGames[i][0], 0); return knownGames[i][1]; }
            catch (final Exception ignored) {}
        }
        return null;
    }

    // Whether Wireless debugging pairing was completed.
    public static boolean isPaired(final Context context) {
        return context.getSharedPreferences("game_audio", Context.MODE_PRIVATE)
                .getBoolean("paired", false);
    }

    /**
     * Synchronized so concurrent callers share one instance. If the constructor throws, the field
     * stays null and the next call tries again.
     */
    public static synchronized AdbKeyConnectionManager getConnectionManager(final Context context)
            throws IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException, OperatorCreationException {
        if (connectionManager == null) {
            connectionManager = new AdbKeyConnectionManager(context.getApplicationContext());
        }
        return connectionManager;
    }

    // Append a timestamped line to the captured log buffer.
    public static void appendLog(final String line) {
        // The time is taken once per call, so every line of a multi-line message gets the same
        // stamp. Once 150 entries are stored, each new line drops the oldest.
        final var time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        synchronized (logLines) {
            for (final var part : line.split("\n")) {
                logLines.addLast(time + " " + part);
                if (logLines.size() > 150) {
                    logLines.removeFirst();
                }
            }
        }
    }

    // Starts the audio bridge with app_process through an ADB shell over Wireless debugging.
    public static synchronized boolean startBridge(final Context context, final String serverIp, final int port, final String token, final String fingerprint) {
        // Closes any earlier stream first, so at most one bridge stream is open at a time.
        stopBridge();
        // Wireless debugging exists from Android 11 (R). If any check fails, the method records
        // status "skipped" and returns false without connecting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !isPaired(context) || !isWirelessDebuggingEnabled(context)) {
            appendLog("bridge skipped: supported=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) + " paired=" + isPaired(context) + " wirelessDebugging=" + isWirelessDebuggingEnabled(context));
            Log.i("RenleLinGameAudio", "bridge skipped: paired=" + isPaired(context) + " wirelessDebugging=" + isWirelessDebuggingEnabled(context));
            status = "skipped";
            return false;
        }
        try {
            final var manager = getConnectionManager(context);
            // autoConnect runs only when not already connected, with a 5,000 ms timeout.
            if (!manager.isConnected() && !manager.autoConnect(context, 5_000)) {
                appendLog("bridge skipped: could not connect to Wireless debugging");
                Log.i("RenleLinGameAudio", "bridge skipped: could not connect to Wireless debugging");
                status = "connect-failed";
                return false;
            }
            // Arguments are joined with single spaces, so each value must be one shell word.
            final var start = "shell:"
                    + "CLASSPATH=" + context.getApplicationInfo().sourceDir + " "
                    + "exec app_process /system/bin --nice-name=renlelin-audio "
                    + RenleLinAudioBridge.class.getName()
                    + " " + serverIp + " " + port + " " + token + " " + fingerprint;
            final var stream = manager.openStream(start);
            // Published before the reader thread starts, so the reader's identity check sees this
            // stream.
            adbStream = stream;
            final var reader = new Thread(() -> {
                try {
                    final var output = stream.openInputStream();
                    final var buffer = new byte[4096];
                    int n;
                    // read returns -1 at end of stream, and empty reads are skipped. Each chunk is
                    // decoded on its own, so one output line can be logged as several entries.
                    while ((n = output.read(buffer)) >= 0) {
                        if (n > 0) {
                            appendLog(new String(buffer, 0, n));
                        }
                    }
                }
                catch (final Exception ignored) {}
                // A stream replaced by a newer start leaves bridgeRunning alone, so it cannot mark
                // the newer bridge as stopped.
                if (adbStream == stream) {
                    bridgeRunning = false;
                }
            }, "RenleLinBridgeLog");
            reader.setDaemon(true);
            // Set before the thread starts, so a stream that ends at once cannot have its false
            // overwritten by this true.
            bridgeRunning = true;
            status = null;
            reader.start();
            return true;
        }
        catch (final Exception e) {
            Log.w("RenleLinGameAudio", "Bridge not started", e);
            appendLog("bridge failed: " + e);
            status = "bridge-failed";
            return false;
        }
    }

    /**
     * Does nothing without an open stream. Close errors are ignored, and the state is cleared
     * either way.
     */
    public static synchronized void stopBridge() {
        if (adbStream == null) {
            return;
        }
        try {
            adbStream.close();
        } catch (final Exception ignored) {}
        adbStream = null;
        bridgeRunning = false;
    }

    public static boolean isWirelessDebuggingEnabled(final Context context) {
        // The "adb_wifi_enabled" global setting is 1 while Wireless debugging is on.
        return Settings.Global.getInt(context.getContentResolver(), "adb_wifi_enabled", 0) == 1;
    }

}
