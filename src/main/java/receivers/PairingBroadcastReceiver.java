/*
 * Wraps one GameAudioActivity and refreshes that screen's rows on each broadcast delivered to it;
 * onReceive does not look at the intent's action or extras.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvavel.mobile.GameAudioActivity;

/** Refreshes GameAudioActivity's rows when Wireless-debugging pairing is done (GAME_AUDIO_PAIRED). */
public final class PairingBroadcastReceiver extends BroadcastReceiver {
    public final int kind;
    public final GameAudioActivity activity;

    public PairingBroadcastReceiver(int kind, GameAudioActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        GameAudioActivity.refreshRows(activity);
    }
}
