/*
 * Runnable with two modes. Mode 0 pairs the activity with the host saved in the "pairing"
 * preferences. Any other mode compares the latest release's versionCode with the installed one,
 * and when the release is newer it posts a ControlReaderTask with mode 6 and the download URL to
 * the UI thread.
 */
package app.renlelin.callbacks;

import android.content.Context;
import android.os.Build;

import com.valvavel.mobile.MainActivity;

import ui.ControlReaderTask;

public final class ActivityTask
implements Runnable
{
    public final int mode;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                activity.pairWithHost(pairing.PairingInfo.fromPrefs(activity.getSharedPreferences("pairing", Context.MODE_PRIVATE)));
                return;
            }
            default: {
                try {
                    final var response = util.LicenseChecker.fetchLatestRelease();
                    // A missing versionCode reads as 0, which is never above the installed code,
                    // so no prompt appears. Example: latest 42 against current 40 posts the
                    // prompt.
                    final long latest = response.optLong("versionCode");
                    final var info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

                    // getLongVersionCode exists from P onward; older releases use the int
                    // versionCode, which is widened to long.
                    final long current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
                    if (latest > current) {
                        final var url = response.optString("url", "https://downloads.example/android");
                        activity.runOnUiThread(new ControlReaderTask(activity, 6, url));
                    }
                }
                catch (final Exception ignored) {} // silent best-effort
                return;
            }
        }
    }

}
