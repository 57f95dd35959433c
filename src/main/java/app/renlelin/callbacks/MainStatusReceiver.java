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
        MainActivity statusActivity = activity;
        int type = kind;
        if (type != 0) {
            statusActivity.setStatusText(statusActivity.getString(R.string.status_failed), false);
        } else {
            statusActivity.setStreamingState(false);
            String message = intent.getStringExtra("message");
            if (message != null) {
                statusActivity.setStatusText(message, false);
            }
        }
    }
}
