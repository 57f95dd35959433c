package ui;

import android.app.AlertDialog;
import android.view.View;

import app.renlelin.callbacks.UrlOpenListener;

import com.valvavel.mobile.MainActivity;
import com.valvavel.mobile.R;

import pairing.PairingInfo;

/**
 * Main-screen work handed to the executor or the UI thread. Kind 2 pairs with the desktop in arg
 * (a PairingInfo), kind 3 shows the failed pairing in arg (an exception), kind 6 offers the update
 * whose url is arg.
 */
public final class ControlReaderTask implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final Object arg;

    public ControlReaderTask(MainActivity activity, int kind, Object arg) {
        this.activity = activity;
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                activity.pairWithHost((PairingInfo) arg);
                return;
            case 3: {
                Exception error = (Exception) arg;
                activity.connectingPanel.setVisibility(View.GONE);
                activity.idlePanel.setVisibility(View.VISIBLE);
                activity.showProgress(activity.getString(R.string.device_hint), false);
                String message = error.getMessage();
                activity.errorText.setText(message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message);
                return;
            }
            default:
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.update_title)
                        .setPositiveButton(R.string.update_download, new UrlOpenListener(activity, (String) arg))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
        }
    }
}
