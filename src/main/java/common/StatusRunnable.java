/*
 * Runs one of two repeating refreshes chosen by kind. Each run does its update and posts the same
 * instance again one second later, so the loop lasts until its callback is removed from that
 * handler.
 */
package common;

import android.os.SystemClock;

import com.valvavel.mobile.GameAudioActivity;
import com.valvavel.mobile.MainActivity;
import com.valvavel.mobile.R;

import java.util.Locale;

/**
 * A self-reposting refresh. Kind 6 refreshes GameAudioActivity's rows every second on its handler;
 * kind 7 shows MainActivity's streaming time since streamStartTime every second on mainHandler.
 */
public final class StatusRunnable implements Runnable {
    public final int kind;
    public final Object activity;

    public StatusRunnable(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Any kind other than 6 is treated as the main-screen timer and casts activity to
        // MainActivity.
        if (kind == 6) {
            GameAudioActivity screen = (GameAudioActivity) activity;
            GameAudioActivity.refreshRows(screen);
            // Removing first leaves at most one pending copy on the handler, even if run was also
            // posted from elsewhere.
            screen.handler.removeCallbacks(this);
            screen.handler.postDelayed(this, 1000);
            return;
        }
        MainActivity screen = (MainActivity) activity;
        long seconds = (SystemClock.elapsedRealtime() - screen.streamStartTime) / 1000;
        // For example, 125 seconds since the stream started shows as 2:05 after the streaming
        // label.
        screen.streamStatusText.setText(String.format(Locale.ROOT, "%s %d:%02d", screen.getString(R.string.status_streaming), seconds / 60, seconds % 60));
        screen.mainHandler.postDelayed(this, 1000);
    }
}
