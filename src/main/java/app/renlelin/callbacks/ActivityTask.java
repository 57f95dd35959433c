package app.renlelin.callbacks;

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
                var outerC = activity;
                outerC.pairWithHost(pairing.PairingInfo.fromPrefs(outerC.getSharedPreferences("pairing", 0)));
                return;
            }
            default: {
                final var activity = this.activity;
                try {
                    final var response = util.LicenseChecker.fetchLatestRelease();
                    final long minimum = response.optLong("versionCode");
                    final var info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

                    final long current = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
                    if (minimum > current) {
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
