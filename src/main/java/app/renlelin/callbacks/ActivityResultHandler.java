/*
 * One callback class serves three activity-result launchers, chosen by kind. Kind 0 takes a
 * Boolean grant and, when granted, launches the screen-capture consent intent through
 * host.permissionLauncher. Kind 1 takes an ActivityResult and starts ScreenStreamService with the
 * consent data and the host's pairing details. Any other kind takes a QR scan result and pairs
 * from its text.
 */
package app.renlelin.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.compat.ReceiverRegistrar;

import com.journeyapps.barcodescanner.ScanIntentResult;

import com.valvavel.mobile.MainActivity;
import com.valvavel.mobile.R;
import com.valvavel.mobile.ScreenStreamService;

public final class ActivityResultHandler implements ActivityResultCallback {
    public final MainActivity host;
    public final int kind;

    public ActivityResultHandler(MainActivity host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onActivityResult(final Object result) {
        // The type of result must match kind: Boolean for 0, ActivityResult for 1 and
        // ScanIntentResult otherwise. A mismatch throws ClassCastException, and a null Boolean
        // throws when it is unboxed.
        switch (this.kind) {
            case 0: {
                final var granted = (Boolean)result;
                if (granted) {
                    // "media_projection" is the MediaProjectionManager service name.
                    final var manager = (MediaProjectionManager)host.getSystemService("media_projection");
                    host.permissionLauncher.launch(manager.createScreenCaptureIntent());
                }
                else {
                    host.setStatusText(host.getString(R.string.пояснение_разрешение_отказано), false);
                }
                return;
            }
            case 1: {
                final var res = (ActivityResult)result;
                // The consent needs both RESULT_OK and a non-null data intent, because the service
                // is given that intent as permissionData.
                if (res.getResultCode() == Activity.RESULT_OK && res.getData() != null) {
                    final var pairing = host.pairingInfo;
                    // Sends the result code, the consent data, the pairing host, port, token and
                    // fingerprint, and a fixed 60 fps target. The UI switches to streaming as soon
                    // as the service is requested, without waiting for it.
                    ReceiverRegistrar.startForegroundService(host, new Intent(host, ScreenStreamService.class)
                        .putExtra("resultCode", res.getResultCode())
                        .putExtra("permissionData", res.getData())
                        .putExtra("host", pairing.host).putExtra("port", pairing.port).putExtra("token", pairing.token)
                        .putExtra("fingerprint", pairing.fingerprint).putExtra("targetFps", 60));
                    host.setStreamingState(true);
                    host.setStatusText(host.getString(R.string.пояснение_поток_запущен), true);
                }
                else {
                    host.setStatusText(host.getString(R.string.пояснение_экранзахват_отказано), false);
                }
                return;
            }
            default: {
                final var scanResult = (ScanIntentResult)result;
                // Null contents means the scan returned no text, so pairing is not attempted.
                if (scanResult.getContents() == null) {
                    host.setStatusText(host.getString(R.string.пояснение_qr_не_пэирован), false);
                }
                else {
                    host.pairFromLink(scanResult.getContents());
                }
            }
        }
    }

}
