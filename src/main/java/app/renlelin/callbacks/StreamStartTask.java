package app.renlelin.callbacks;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Log;

import com.valvavel.mobile.R;
import com.valvavel.mobile.ScreenStreamService;

public final class StreamStartTask implements Runnable {
    public final ScreenStreamService service;
    public final String hostAddress;
    public final int portNumber;
    public final String authToken;
    public final String secret;
    public final int resultCode;
    public final Intent projectionData;

    public StreamStartTask(ScreenStreamService service, String hostAddress, int portNumber, String authToken, String secret, int resultCode, Intent projectionData) {
        this.service = service;
        this.hostAddress = hostAddress;
        this.portNumber = portNumber;
        this.authToken = authToken;
        this.secret = secret;
        this.resultCode = resultCode;
        this.projectionData = projectionData;
    }

    @Override
    public final void run() {
        ScreenStreamService svc = service;
        String host = hostAddress;
        int port = portNumber;
        String fingerprint = authToken;
        String secret = this.secret;
        int resultCode = this.resultCode;
        Intent projectionData = this.projectionData;
        try {
            svc.connect(host, port, fingerprint, secret, false);
            svc.startCapture(resultCode, projectionData);
            svc.fingerprint = fingerprint;
            svc.token = secret;
            svc.errorCode = svc.usbConnected ? 47801 : port;
            svc.deviceName = svc.usbConnected ? "127.0.0.1" : host;
            svc.audioReady = true;
            svc.lastSeen = SystemClock.elapsedRealtime();
            if (!svc.usbConnected)
                svc.wirelessAdb = BridgeController.startBridge(svc, svc.deviceName, svc.errorCode, fingerprint, secret);
            svc.audioReady = false;
            svc.captureHandler.post(svc.statusRunnable);
            svc.registerReceiver(svc.stopReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        } catch (Exception exc) {
            Log.e("ValvaVelCapture", "Unable to start stream", exc);
            if (svc.errorMessage == null) {
                svc.errorMessage = svc.getString(R.string.status_disconnected);
            }
            svc.stopSelf();
        }
    }
}
