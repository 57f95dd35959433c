/*
 * Background job that starts a stream session on the screen stream service in a fixed order:
 * connect to the desktop, start capture, record the desktop endpoint, try the wireless bridge,
 * then start status updates and listen for USB state. A failure at any step keeps or sets an error
 * message and stops the service.
 */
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
    public final String fingerprint;
    public final int resultCode;
    public final Intent projectionData;

    public StreamStartTask(ScreenStreamService service, String hostAddress, int portNumber, String authToken, String fingerprint, int resultCode, Intent projectionData) {
        this.service = service;
        this.hostAddress = hostAddress;
        this.portNumber = portNumber;
        this.authToken = authToken;
        this.fingerprint = fingerprint;
        this.resultCode = resultCode;
        this.projectionData = projectionData;
    }

    @Override
    public final void run() {
        ScreenStreamService svc = service;
        String host = hostAddress;
        int port = portNumber;
        String token = authToken;
        String fingerprint = this.fingerprint;
        int resultCode = this.resultCode;
        Intent projectionData = this.projectionData;
        try {
            // connect must succeed before startCapture; if either throws, none of the fields below
            // are set.
            svc.connect(host, port, token, fingerprint, false);
            svc.startCapture(resultCode, projectionData);
            svc.token = token;
            svc.fingerprint = fingerprint;
            svc.desktopPort = svc.usbConnected ? 47801 : port;
            svc.desktopHost = svc.usbConnected ? "127.0.0.1" : host;
            // bridgeStarting is held true with a fresh lastBridgeStart while the bridge starts
            // here, so the audio loop spawns no start of its own for at least 5000 ms.
            svc.bridgeStarting = true;
            svc.lastBridgeStart = SystemClock.elapsedRealtime();
            // The bridge is only started without USB; over USB wirelessAdb keeps its earlier
            // value.
            if (!svc.usbConnected)
                svc.wirelessAdb = BridgeController.startBridge(svc, svc.desktopHost, svc.desktopPort, token, fingerprint);
            svc.bridgeStarting = false;
            svc.captureHandler.post(svc.statusRunnable);
            svc.registerReceiver(svc.stopReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        } catch (Exception exc) {
            Log.e("ValvaVelCapture", "Unable to start stream", exc);
            // An error message set earlier is kept; only when none exists is the generic
            // disconnected text used.
            if (svc.errorMessage == null) {
                svc.errorMessage = svc.getString(R.string.status_disconnected);
            }
            svc.stopSelf();
        }
    }
}
