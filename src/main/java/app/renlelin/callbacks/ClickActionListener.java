/*
 * One click listener class for several buttons, chosen by actionId. Action 0 opens the device info
 * settings and falls back to the main settings screen. Actions 1 and 2 forward to
 * GameAudioActivity for ADB settings and pairing. Actions 3 and any unknown id finish the
 * activity. Action 4 shares a plain-text report built from device details, bridge state and
 * BridgeController's log buffer.
 */
package app.renlelin.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import com.valvavel.mobile.GameAudioActivity;
import com.valvavel.mobile.R;

public final class ClickActionListener implements View.OnClickListener {
    public final int actionId;
    public final Activity activity;

    public ClickActionListener(final Activity activity, final int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View v) {
        // Actions 1 and 2 cast the activity to GameAudioActivity, so a different host throws
        // ClassCastException.
        switch (this.actionId) {
            case 0: {
                final var settings = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
                // If the device info screen cannot be started, the general settings screen opens
                // instead. The fallback start is not guarded.
                try { activity.startActivity(settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                catch (final Exception ignored) { activity.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                return;
            }
            case 1: {
                var activity = (GameAudioActivity) this.activity;
                activity.openAdbSettings();
                return;
            }
            case 2: {
                var activity = (GameAudioActivity) this.activity;
                activity.startPairing();
                return;
            }
            case 3: {
                activity.finish();
                return;
            }
            case 4: {
                final var send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "RenleLin game audio report");
                final var buffer = new StringBuilder();
                // The header reads "<manufacturer> <model> · Android <release> (SDK <n>)". A line
                // of paired, wirelessDebugging and developerOptions flags follows, then a blank
                // line, then the log lines.
                buffer.append("RenleLin game audio report\n")
                        .append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                        .append(" \u00b7 Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
                        .append("paired=").append(BridgeController.isPaired(activity)).append(" wirelessDebugging=").append(BridgeController.isWirelessDebuggingEnabled(activity)).append(" developerOptions=").append(BridgeController.isDevelopmentEnabled(activity)).append("\n\n");
                // Iterates under the same lock appendLog takes, so the bridge reader thread cannot
                // change the deque during the loop.
                synchronized (BridgeController.logLines) {
                    for (final var line : BridgeController.logLines) {
                        buffer.append(line).append('\n');
                    }
                }
                activity.startActivity(
                        Intent.createChooser(send.putExtra(Intent.EXTRA_TEXT, buffer.toString()), activity.getString(R.string.меню_отчет)));
                return;
            }
            default: {
                activity.finish();
                return;
            }
        }
    }

}
