/*
 * Applies a status message and an enabled state to MainActivity's views, so it must run on the UI
 * thread.
 */
package app.renlelin.callbacks;

import com.valvavel.mobile.MainActivity;
import com.valvavel.mobile.R;

public final class UiStateUpdater implements Runnable
{
    public final String statusText;
    public final boolean enabled;
    public final MainActivity activity;

    public UiStateUpdater(final MainActivity activity, final String statusText, final boolean enabled) {
        this.activity = activity;
        this.statusText = statusText;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        final var host = this.activity;
        host.detailText.setText(this.statusText);
        boolean en = this.enabled;
        // When enabled is true, showProgress gets the stop label and the button is fully opaque
        // and enabled. When false, it gets the show-QR label and the button is disabled at 0.4
        // alpha.
        host.showProgress(en ? host.getString(R.string.label_stop) : host.getString(R.string.label_show_qr), false);
        host.startButton.setEnabled(en);
        host.startButton.setAlpha(en ? 1.0F : 0.4F);
    }

}
