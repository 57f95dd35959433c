/*
 * Runs the main screen. It pairs with a desktop host from a scanned or deep-linked pairing link,
 * or reconnects from pairing saved in the "pairing" preferences, and switches the panels between
 * idle, connecting and streaming. pairWithHost does a blocking TLS exchange, so it must run off
 * the main thread; it posts its results back with runOnUiThread. The view fields are set in
 * onCreate, so every UI method depends on onCreate having run first. setStreamingState starts and
 * stops timerTask on mainHandler and records streamStartTime. Broadcasts for game silence and
 * stream end are received while the activity exists.
 */
package com.valvavel.mobile;

import common.StatusRunnable;
import util.LicenseChecker;
import util.StringHelper;

import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import ui.ControlReaderTask;
import ui.ReceiverFilterHolder;

import pairing.PairingInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import app.compat.PermissionChecks;
import app.renlelin.callbacks.ActivityResultHandler;
import app.renlelin.callbacks.ActivityTask;
import app.renlelin.callbacks.BridgeController;
import app.renlelin.callbacks.MainButtonListener;
import app.renlelin.callbacks.MainStatusReceiver;
import app.renlelin.callbacks.TrustAllManager;
import app.renlelin.callbacks.UiStateUpdater;

import org.json.JSONObject;

public final class MainActivity extends ReceiverFilterHolder {
    /**
     * One worker thread, so pairing and reconnect tasks run one at a time in the order they were
     * submitted. It is shut down in onDestroy.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final StatusRunnable timerTask = new StatusRunnable(7, this);
    public final MainStatusReceiver streamEndedReceiver = new MainStatusReceiver(this, 0);
    public final MainStatusReceiver gameSilentReceiver = new MainStatusReceiver(this, 1);
    /**
     * Result launchers have to be registered before the activity is started, which is why they are
     * set up during field initialization.
     */
    public final ActivityResultLauncher pairingLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultHandler(this, 0));
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 1));
    public final ActivityResultLauncher scanLauncher = registerForActivityResult(new ScanContract(), new ActivityResultHandler(this, 2));

    public TextView statusText;
    public ProgressBar progressBar;
    public View retryArea;
    public Button startButton;
    public View idlePanel;
    public TextView streamingLabel;
    public Button stopButton;
    public TextView streamStatusText;
    public Button permissionButton;
    public TextView errorText;
    public TextView detailText;
    public View connectingPanel;
    /**
     * Taken from elapsedRealtime, which is monotonic and not affected by changes to the wall
     * clock.
     */
    public long streamStartTime;

    /**
     * Set only after the host accepts pairing.
     */
    public PairingInfo pairingInfo;

    /**
     * If the link fails to parse, this shows invalid_code and leaves the panels unchanged. A valid
     * link swaps to the connecting panel before the work is queued.
     */
    public final void pairFromLink(String str) {
        PairingInfo pairingInfoFromLink;
        try {
            pairingInfoFromLink = PairingInfo.fromLink(str);
        } catch (Exception e) {
            errorText.setText(getString(R.string.invalid_code));
            return;
        }
        idlePanel.setVisibility(View.GONE);
        connectingPanel.setVisibility(View.VISIBLE);
        showProgress(getString(R.string.pairing_status), true);
        executor.execute(new ControlReaderTask(this, 2, pairingInfoFromLink));
    }

    public final void pairWithHost(PairingInfo pairingInfo) {
        Exception error;
        try {
            // Passing a non-null trust manager array replaces the default trust managers. The
            // fingerprint comparison below is what ties the socket to the desktop named in the
            // link.
            TrustManager[] trustManagers = {new TrustAllManager(0)};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, null);
            SocketFactory socketFactory = sslContext.getSocketFactory();
            String host = pairingInfo.host;
            String token = pairingInfo.token;
            String fingerprint = pairingInfo.fingerprint;
            int port = pairingInfo.port;
            // try-with-resources closes the socket on success and on every exception.
            try (SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(host, port)) {
                // Blocking reads, including the handshake and the readLine of the reply, fail
                // after 7 seconds instead of hanging.
                sslSocket.setSoTimeout(7000);
                sslSocket.startHandshake();
                // The desktop's certificate is checked against the SHA-256 fingerprint from the pairing link.
                Certificate certificate = sslSocket.getSession().getPeerCertificates()[0];
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
                // Each byte becomes two lowercase hex digits, for example 0x0a becomes "0a". A
                // 32-byte SHA-256 digest gives 64 characters, so the link's fingerprint must be
                // lowercase hex to match.
                StringBuilder sb = new StringBuilder(digest.length * 2);
                for (byte b : digest) {
                    sb.append(String.format(Locale.ROOT, "%02x", b));
                }
                String hex = sb.toString();
                Charset charset = StandardCharsets.US_ASCII;
                // MessageDigest.isEqual compares in time that does not depend on where the bytes
                // differ. Arrays of different lengths never match.
                if (!MessageDigest.isEqual(hex.getBytes(charset), fingerprint.getBytes(charset))) {
                    throw new SecurityException("certificate mismatch");
                }
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(sslSocket.getOutputStream(), StandardCharsets.UTF_8));
                // Sends one JSON object on one line. The newline ends the message, and flush is
                // needed because the writer is buffered.
                bufferedWriter.write(new JSONObject().put("Token", token).put("DeviceName", Build.MANUFACTURER + " " + Build.MODEL).put("Platform", "Android " + Build.VERSION.RELEASE).toString());
                bufferedWriter.newLine();
                bufferedWriter.flush();
                // Reads exactly one reply line. A missing or malformed reply throws and ends up in
                // the catch below.
                JSONObject response = new JSONObject(new BufferedReader(new InputStreamReader(sslSocket.getInputStream(), StandardCharsets.UTF_8)).readLine());
                if (!"accepted".equals(response.optString("type"))) {
                    throw new SecurityException("pairing rejected");
                }
                // The pairing is stored only after acceptance, so a failed or rejected attempt
                // never overwrites an earlier saved pairing. apply writes in the background.
                this.pairingInfo = pairingInfo;
                getSharedPreferences("pairing", MODE_PRIVATE).edit().putString("host", pairingInfo.host).putInt("port", port).putString("token", token).putString("fp", fingerprint).apply();
                // licensed is true only when parseExpiry returns a positive value for the reply's
                // license field.
                boolean licensed = LicenseChecker.parseExpiry(response.optString("license", null)) > 0L;
                // Falls back to default_desktop when the reply has no desktopName.
                String desktopName = response.optString("desktopName", getString(R.string.default_desktop));
                runOnUiThread(new UiStateUpdater(this, desktopName, licensed));
            }
            return;
        } catch (Exception e) {
            error = e;
        }
        Log.e("ValvaVelPairing", "Pairing failed", error);
        // The message starts as the exception's simple class name and is extended by
        // the exception's message only when getMessage is non-blank.
        String message = error.getClass().getSimpleName();
        if (error.getMessage() != null && !error.getMessage().trim().isEmpty()) {
            message = StringHelper.concat(message, ": ", error.getMessage());
        }
        // Caps the text at 90 characters, so a 120-character message keeps its first 90. This
        // short form is only logged; the UI task gets the exception itself.
        String shortMessage = message.length() > 90 ? message.substring(0, 90) : message;
        runOnUiThread(new ControlReaderTask(this, 3, error));
        Log.w("ValvaVelPairing", shortMessage);
    }

    public final void setStatusText(String str, boolean highlighted) {
        statusText.setText(str);
        statusText.setTextColor(getColor(highlighted ? R.color.green : R.color.accent));
    }

    /**
     * The timer is removed before it may be restarted, so it never runs twice at once. Passing
     * false only stops it. Each switch into streaming resets streamStartTime.
     */
    public final void setStreamingState(boolean streaming) {
        startButton.setVisibility(streaming ? View.GONE : View.VISIBLE);
        streamingLabel.setVisibility(streaming ? View.VISIBLE : View.GONE);
        stopButton.setVisibility(!streaming ? View.GONE : View.VISIBLE);
        streamStatusText.setText(getString(streaming ? R.string.status_streaming : R.string.status_ready));
        mainHandler.removeCallbacks(timerTask);
        if (streaming) {
            streamStartTime = SystemClock.elapsedRealtime();
            timerTask.run();
        }
    }

    /**
     * Limits scanning to QR codes, turns off the beep and the barcode image, locks orientation,
     * uses camera 0 and shows PortraitCaptureActivity. The result goes to the handler registered
     * with scanLauncher.
     */
    public final void startScan() {
        ScanOptions scanOptions = new ScanOptions();
        scanOptions.setDesiredBarcodeFormats(Arrays.asList(new String[]{"QR_CODE"}));
        String prompt = getString(R.string.scan_prompt);
        if (prompt != null) {
            scanOptions.addExtra("PROMPT_MESSAGE", prompt);
        }
        scanOptions.addExtra("BEEP_ENABLED", Boolean.FALSE);
        scanOptions.addExtra("SCAN_ORIENTATION_LOCKED", Boolean.TRUE);
        scanOptions.setCaptureActivity(PortraitCaptureActivity.class);
        scanOptions.addExtra("BARCODE_IMAGE_ENABLED", Boolean.FALSE);
        scanOptions.addExtra("SCAN_CAMERA_ID", 0);
        scanOptions.addExtra("SCAN_TYPE", 2);
        this.scanLauncher.launch(scanOptions);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        boolean fromPlayStore;
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        statusText = (TextView) findViewById(R.id.tv_status);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        retryArea = findViewById(R.id.retry_area);
        startButton = (Button) findViewById(R.id.btn_start);
        stopButton = (Button) findViewById(R.id.btn_stop);
        idlePanel = findViewById(R.id.idle_panel);
        connectingPanel = findViewById(R.id.connecting_panel);
        errorText = (TextView) findViewById(R.id.tv_error);
        detailText = (TextView) findViewById(R.id.tv_detail);
        streamingLabel = (TextView) findViewById(R.id.tv_streaming);
        streamStatusText = (TextView) findViewById(R.id.tv_stream_status);
        retryArea.setOnClickListener(new MainButtonListener(this, 0));
        try {
            PackageManager packageManager = getPackageManager();
            // API 30 and up uses getInstallSourceInfo; older versions use getInstallerPackageName.
            fromPlayStore = "com.android.vending".equals(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? packageManager.getInstallSourceInfo(getPackageName()).getInstallingPackageName() : packageManager.getInstallerPackageName(getPackageName()));
        } catch (Exception e) {
            // A failed lookup counts as a Play Store install, so no update check starts.
            fromPlayStore = true;
        }
        // Builds installed outside the Play Store check for updates themselves
        if (!fromPlayStore) {
            // Runs on its own named thread rather than the executor, so it never waits behind
            // pairing work.
            new Thread(new ActivityTask(this, 1), "UpdateCheck").start();
        }
        for (int id : new int[]{R.id.preview_left, R.id.preview_right}) {
            findViewById(id).setOnClickListener(new MainButtonListener(this, 1));
        }
        findViewById(R.id.btn_scan).setOnClickListener(new MainButtonListener(this, 2));
        findViewById(R.id.btn_phone_code).setOnClickListener(new MainButtonListener(this, 3));
        startButton.setOnClickListener(new MainButtonListener(this, 4));
        stopButton.setOnClickListener(new MainButtonListener(this, 5));
        permissionButton = (Button) findViewById(R.id.btn_permission);
        permissionButton.setOnClickListener(new MainButtonListener(this, 6));
        findViewById(R.id.btn_game_audio).setOnClickListener(new MainButtonListener(this, 7));
        IntentFilter intentFilter = new IntentFilter("com.valvavel.mobile.GAME_SILENT");
        PermissionChecks.registerReceiverCompat(this, gameSilentReceiver, intentFilter);
        IntentFilter intentFilter2 = new IntentFilter("com.valvavel.mobile.STREAM_ENDED");
        PermissionChecks.registerReceiverCompat(this, streamEndedReceiver, intentFilter2);
        // A launch link takes priority: it pairs even when a saved pairing exists. Without either,
        // the idle panel stays as laid out.
        if (getIntent().getData() != null) {
            pairFromLink(getIntent().getDataString());
        } else if (PairingInfo.fromPrefs(getSharedPreferences("pairing", MODE_PRIVATE)) != null) {
            // Reconnecting with the saved pairing is queued on the executor while the connecting
            // panel shows.
            executor.execute(new ActivityTask(this, 0));
            idlePanel.setVisibility(View.GONE);
            connectingPanel.setVisibility(View.VISIBLE);
            showProgress(getString(R.string.connecting_status), true);
        }
    }

    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacks(timerTask);
        // Both receivers registered in onCreate are unregistered here. shutdownNow then interrupts
        // any running pairing or reconnect task.
        unregisterReceiver(streamEndedReceiver);
        unregisterReceiver(gameSilentReceiver);
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Restores the streaming UI when the service is still running but the stop button is not
        // visible, for example after the activity was recreated.
        if (ScreenStreamService.running && stopButton.getVisibility() != View.VISIBLE) {
            setStreamingState(true);
        }
        Button button = permissionButton;
        if (button != null) {
            // Shows guide_ready only when both pairing and wireless debugging are in place, and
            // wireless_start otherwise.
            button.setText(getString(BridgeController.isPaired(this) && BridgeController.isWirelessDebuggingEnabled(this) ? R.string.guide_ready : R.string.wireless_start));
        }
    }

    /**
     * While busy, the progress bar shows and retry is disabled. The status is green when busy or
     * when the text equals device_hint, and accent-colored otherwise.
     */
    public final void showProgress(String str, boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        retryArea.setEnabled(!busy);
        setStatusText(str, busy || getString(R.string.device_hint).equals(str));
    }
}
