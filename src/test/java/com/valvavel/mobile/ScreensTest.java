/*
 * Smoke tests that Robolectric can host the app from its manifest. One opens the launcher activity
 * and checks its idle state. The other opens the game-audio screen and checks its three step
 * labels before pairing.
 */
package com.valvavel.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Robolectric hosts the app: it starts the manifest's launcher activity and the game-audio screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensMainScreenIdle() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A null here means the manifest declares no launcher activity for the package.
        assertNotNull(launch);
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, main.idlePanel.getVisibility());
        assertEquals(View.GONE, main.connectingPanel.getVisibility());
        assertEquals(context.getString(R.string.device_hint), main.statusText.getText().toString());
    }

    @Test
    public void gameAudioScreenShowsThreeSteps() {
        // An explicit intent to the screen, as another activity would start it.
        GameAudioActivity screen = Robolectric.buildActivity(GameAudioActivity.class, new Intent(context, GameAudioActivity.class)).setup().get();
        assertEquals(context.getString(R.string.step_dev), ((TextView) screen.findViewById(R.id.tv_dev_label)).getText().toString());
        assertEquals(context.getString(R.string.step_wireless), ((TextView) screen.findViewById(R.id.tv_wireless_label)).getText().toString());
        assertEquals(context.getString(R.string.step_pair), ((TextView) screen.findViewById(R.id.tv_pair_label)).getText().toString());
        // Before pairing, the pair button shows and the test button stays hidden; `GameAudioTest`
        // shows the test button appearing once pairing succeeds.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_pair).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_test).getVisibility());
    }
}
