/*
 * Runs streaming end to end against a `DesktopReceiver`, with the `StreamShadows` device shadows
 * installed. Setup installs a square-wave playback source and pairs `MainActivity` through the
 * desktop's deep link. `startStream` gives `ActivityResultHandler` a granted capture result and
 * checks the service start intent it produces. It then drives `ScreenStreamService` through
 * Robolectric's `ServiceController` until the desktop has received packet types 1 to 4. The tests
 * then end the stream from the stop button or by closing the desktop. A last test covers the start
 * button's refusal branches. `ScreenStreamService.running` is static, so it is checked after
 * `destroy`.
 */
package com.valvavel.mobile;

import static com.valvavel.mobile.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResult;

import app.renlelin.callbacks.ActivityResultHandler;
import app.renlelin.callbacks.MainButtonListener;
import app.renlelin.callbacks.UiStateUpdater;

import desktop.DesktopReceiver;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import util.LicenseChecker;

/** Job 5: streaming to the desktop stand-in, begun behind the licence check as the licensed button would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StreamShadows.ProjectionManager.class, StreamShadows.Projection.class, StreamShadows.Encoder.class, StreamShadows.RecordBuilder.class})
public class StreamingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // Recreated in setup for every test and closed after it; one test also closes it partway
    // through.
    private DesktopReceiver desktop;
    private MainActivity main;

    @Before
    public void pair() throws Exception {
        desktop = new DesktopReceiver("Stream desktop");
        // Playback audio: a square wave well above the silence threshold, 20 ms per read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Writes only the second byte of each 2-byte sample, switching every 96 bytes. In
                // little-endian 16-bit PCM that is a high byte of 0x10 (about +4096) or 0xf0
                // (about −4096). The `i + 1` bound keeps the write inside the requested range when
                // `size` is odd.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    buffer[i + 1] = (byte) ((i / 96) % 2 == 0 ? 0x10 : 0xf0);
                }
                return size;
            }
        });
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(desktop.link()))).setup().get();
        // Pairing finishes in the background, so tests wait until `pairingInfo` is set.
        waitFor(() -> main.pairingInfo != null);
    }

    @After
    public void stopDesktop() throws Exception {
        desktop.close();
    }

    private ServiceController<ScreenStreamService> startStream() throws Exception {
        // Simulates the user granting screen capture; the empty result intent works because the
        // projection shadow ignores it.
        new ActivityResultHandler(main, 1).onActivityResult(new ActivityResult(Activity.RESULT_OK, new Intent()));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(desktop.token, start.getStringExtra("token"));
        assertEquals(desktop.fingerprint, start.getStringExtra("fingerprint"));
        // Requires the default frame rate of 60 to reach the service through the start intent.
        assertEquals(60, start.getIntExtra("targetFps", 0));
        assertEquals(View.VISIBLE, main.stopButton.getVisibility());
        // Creates the service and delivers the start intent with start id 1, as the system would.
        ServiceController<ScreenStreamService> service = Robolectric.buildService(ScreenStreamService.class, start).create().startCommand(0, 1);
        // The stream counts as running only once the desktop has seen every packet type from 1 to
        // 4.
        waitFor(() -> desktop.packetTypes.contains(1) && desktop.packetTypes.contains(2) && desktop.packetTypes.contains(3) && desktop.packetTypes.contains(4));
        return service;
    }

    @Test
    public void streamSendsVideoAndAudioThenStops() throws Exception {
        ServiceController<ScreenStreamService> service = startStream();
        assertTrue(ScreenStreamService.running);
        // Two connections: one from pairing in setup and one opened for the stream.
        assertEquals(2, desktop.accepted.size());

        main.stopButton.performClick();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.valvavel.mobile.STOP_STREAM", stop.getAction());
        assertEquals(context.getString(R.string.status_stopped), main.statusText.getText().toString());
        // Delivers the stop intent as start id 2; the service must answer by stopping itself.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // `running` clears only on destroy, which is why `destroy` comes before this check.
        assertFalse(ScreenStreamService.running);
        waitFor(() -> main.startButton.getVisibility() == View.VISIBLE);
    }

    @Test
    public void streamEndsWhenDesktopGoesAndScreenFollowsBroadcasts() throws Exception {
        ServiceController<ScreenStreamService> service = startStream();
        // After 65 s on the clock plus 1 s of idling, the status ends in "1:06": 66 seconds shown
        // as minutes and seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.streamStatusText.getText().toString().endsWith("1:06"));

        desktop.close();
        // Each poll advances the clock one second, so the status runnable gets another turn until
        // the service stops itself.
        waitFor(() -> {
            // The status runnable, posted each second on the capture thread, finds the desktop gone.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            return shadowOf(service.get()).isStoppedBySelf();
        });
        service.destroy();
        waitFor(() -> main.stopButton.getVisibility() == View.GONE);
        // A stream that ends because the desktop is gone shows `status_disconnected`, unlike the
        // stop button's `status_stopped`.
        assertEquals(context.getString(R.string.status_disconnected), main.statusText.getText().toString());

        // The GAME_SILENT broadcast, limited to this package, switches the status to
        // `status_failed`.
        context.sendBroadcast(new Intent("com.valvavel.mobile.GAME_SILENT").setPackage(context.getPackageName()));
        waitFor(() -> context.getString(R.string.status_failed).equals(main.statusText.getText().toString()));
    }

    @Test
    public void startButtonBranchesAndLicenceRule() throws Exception {
        // A missing licence, an unparseable one, and one that expired a minute ago each make
        // `parseExpiry` return 0. The start button must therefore stay disabled.
        for (String licence : new String[]{null, "not-a-date", String.valueOf(System.currentTimeMillis() - 60_000)}) {
            new UiStateUpdater(main, desktop.name, LicenseChecker.parseExpiry(licence) > 0).run();
            assertFalse(main.startButton.isEnabled());
        }
        MainButtonListener start = new MainButtonListener(main, 4);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.RECORD_AUDIO");
        // With RECORD_AUDIO denied, a start tap asks for that permission before anything else.
        start.onClick(main.startButton);
        assertEquals("android.permission.RECORD_AUDIO", shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // A denied permission result shows the explanation text and does not start capture.
        new ActivityResultHandler(main, 0).onActivityResult(false);
        assertEquals(context.getString(R.string.пояснение_разрешение_отказано), main.statusText.getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        start.onClick(main.startButton);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        // Cancelling the screen-capture prompt shows its own explanation instead of starting the
        // service.
        shadowOf(main).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.пояснение_экранзахват_отказано), main.statusText.getText().toString());

        main.pairingInfo = null;
        // Without a pairing the listener stops at `selected_not_connected`, before any permission
        // or capture step.
        start.onClick(main.startButton);
        assertEquals(context.getString(R.string.selected_not_connected), main.statusText.getText().toString());
    }
}
