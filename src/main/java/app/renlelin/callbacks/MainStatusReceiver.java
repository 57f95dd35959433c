/*
 * Broadcast receiver that relays service status to the main activity; the kind fixed at
 * construction picks between a stream-ended message and a generic failure text.
 */
package app.renlelin.callbacks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvavel.mobile.MainActivity;
import com.valvavel.mobile.R;

public final class MainStatusReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainActivity activity;

    public MainStatusReceiver(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any nonzero kind shows the failure string and ignores the intent's content.
        if (kind != 0) {
            activity.setStatusText(activity.getString(R.string.status_failed), false);
        } else {
            // Streaming state is cleared even when no message extra is sent; the status text then
            // keeps its previous value.
            activity.setStreamingState(false);
            String message = intent.getStringExtra("message");
            if (message != null) {
                activity.setStatusText(message, false);
            }
        }
    }
}
