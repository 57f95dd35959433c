/*
 * Robolectric tests that drive the game-audio screen's pairing and the audio bridge to the
 * desktop. A pairing reply is injected the way a user would send it: `reply` fills the pairing
 * notification's RemoteInput and fires that notification's action intent, so the reply goes
 * through `PairingCodeReceiver`. The bridge and voice-capture tests first swap the shadow
 * recorder's source with `playConstant`, so every later read returns one fixed sample value.
 * Bridge readiness comes from the "paired" flag in the "game_audio" preferences and from the
 * `adb_wifi_enabled` global setting, and the tests set both before calling `startBridge`.
 */
package com.valvavel.mobile;

import static com.valvavel.mobile.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import app.renlelin.callbacks.BridgeController;
import app.renlelin.callbacks.VoiceCapture;

import desktop.DesktopReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import pairing.PairingInfo;

/** Jobs 7 and 8: the game-audio screen's pairing through the notification, and the ADB audio bridge. */
@RunWith(RobolectricTestRunner.class)
public class GameAudioTest {
    /**
     * The application context, shared with the activities and receivers under test, so preferences
     * and settings written here are the ones the code reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A recorder source that plays one constant sample value, 20 ms per read. */
    private static void playConstant(short value) {
        // `setSource` is global shadow state, so it covers every AudioRecord read after this call,
        // including reads made on capture threads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    // The 20 ms sleep paces reads roughly like a real device. An interrupt returns
                    // 0 samples instead of throwing, so a capture thread being stopped can leave
                    // its loop quietly.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Fills exactly the requested range and reports it full, so every read yields
                // `size` samples of `value`; for example, 12000 gives a flat level of 12000.
                java.util.Arrays.fill(buffer, offset, offset + size, value);
                return size;
            }
        });
    }

    /**
     * Looks up the pairing notification by id 4102 and takes its first action, the one carrying
     * the RemoteInput. The notification must already be posted, or `getNotification` returns
     * nothing to read actions from.
     */
    private Notification.Action pairingAction() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(4102).actions[0];
    }

    private void reply(String text) throws Exception {
        Notification.Action action = pairingAction();
        Bundle answer = new Bundle();
        // The answer is keyed by `PairingCodeReceiver.KEY_REPLY`, so the receiver reads it back
        // from the RemoteInput results as typed text.
        answer.putCharSequence(PairingCodeReceiver.KEY_REPLY, text);
        Intent fill = new Intent();
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, answer);
        // Sending the action's PendingIntent with the fill-in intent delivers the RemoteInput
        // results to the receiver, as the system does when the user replies from the notification.
        action.actionIntent.send(context, 0, fill);
    }

    @Test
    public void pairingThroughTheNotificationCompletesTheChecklist() throws Exception {
        GameAudioActivity screen = Robolectric.buildActivity(GameAudioActivity.class).setup().get();
        assertTrue(screen.findViewById(R.id.btn_dev_open).isEnabled() && screen.findViewById(R.id.btn_wireless_open).isEnabled());
        // With notifications denied, tapping pair must first ask for POST_NOTIFICATIONS rather
        // than post the notification.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.POST_NOTIFICATIONS");
        screen.findViewById(R.id.btn_pair).performClick();
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Request code 1 and result 0 (`PERMISSION_GRANTED`) simulate the user granting the
        // permission. That grant leads the screen on to developer settings.
        screen.onRequestPermissionsResult(1, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());

        // Two space-separated numbers form an accepted reply; `badPairingReplyLeavesUnpaired`
        // shows that a single number is refused.
        reply("37115 482915");
        // Polls until the test button appears, which is how the screen shows that pairing
        // finished.
        waitFor(() -> screen.findViewById(R.id.btn_test).getVisibility() == View.VISIBLE);
        assertTrue(BridgeController.isPaired(screen));
        assertEquals(context.getString(R.string.step_done, context.getString(R.string.step_pair)),
                ((android.widget.TextView) screen.findViewById(R.id.tv_pair_label)).getText().toString());

        // The route check starts a chooser; the report text sits in the wrapped `EXTRA_INTENT` and
        // mentions the finished pairing.
        screen.findViewById(R.id.btn_route_check).performClick();
        Intent report = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("pairing done"));
        screen.findViewById(R.id.btn_test).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void badPairingReplyLeavesUnpaired() throws Exception {
        // Posts the pairing notification directly, without the screen, so `reply` has an action to
        // fire.
        PairingCodeReceiver.showPairingNotification(context, context.getString(R.string.pair_notice));
        reply("37115");
        // A refused reply replaces the notification's text with `pair_failed` instead of removing
        // the notification.
        waitFor(() -> context.getString(R.string.pair_failed).equals(shadowOf(context.getSystemService(NotificationManager.class))
                .getNotification(4102).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        assertFalse(BridgeController.isPaired(context));
    }

    @Test
    public void bridgeSendsGameAudioToTheDesktop() throws Exception {
        playConstant((short) 12000);
        try (DesktopReceiver desktop = new DesktopReceiver("Bridge desktop")) {
            PairingInfo target = PairingInfo.fromLink(desktop.link());
            // Both preconditions of `startBridge` are set here, wireless debugging on and paired
            // true; `bridgeRefusesWithoutPairingOrWirelessDebugging` shows it returns false when
            // either is missing.
            Settings.Global.putInt(context.getContentResolver(), "adb_wifi_enabled", 1);
            context.getSharedPreferences("game_audio", 0).edit().putBoolean("paired", true).commit();
            assertTrue(BridgeController.startBridge(context, target.host, target.port, target.token, target.fingerprint));
            // Waits for at least three packets, then requires every recorded packet to be of type
            // 2.
            waitFor(() -> desktop.packetTypes.size() >= 3);
            assertTrue(desktop.packetTypes.stream().allMatch(type -> type == 2));
            // The bridge is stopped inside the try block, so it ends before try-with-resources
            // closes the desktop receiver.
            BridgeController.stopBridge();
        }
    }

    @Test
    public void bridgeRefusesWithoutPairingOrWirelessDebugging() {
        Settings.Global.putInt(context.getContentResolver(), "adb_wifi_enabled", 1);
        // First refusal: wireless debugging is on but the "paired" flag was never written.
        assertFalse(BridgeController.startBridge(context, "127.0.0.1", 1, "t", "f"));
        context.getSharedPreferences("game_audio", 0).edit().putBoolean("paired", true).commit();
        Settings.Global.putInt(context.getContentResolver(), "adb_wifi_enabled", 0);
        assertFalse(BridgeController.startBridge(context, "127.0.0.1", 1, "t", "f"));
        // The last log line records why the bridge was skipped, here with only wireless debugging
        // false.
        assertTrue(BridgeController.logLines.peekLast().contains("bridge skipped: supported=true paired=true wirelessDebugging=false"));
    }

    @Test
    public void voiceCaptureFiltersAppliesGainAndResetsStats() throws Exception {
        playConstant((short) 10000);
        // A 16 kHz mono 16-bit recorder with a 3840-byte buffer. Its samples come from the
        // constant source above, not from the remote-submix source.
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.REMOTE_SUBMIX, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 3840);
        recorder.startRecording();
        VoiceCapture capture = new VoiceCapture("test", recorder, 16000);
        // `take` blocks until the capture has produced a frame. Each frame holds 960 samples.
        short[] first = (short[]) capture.frameQueue.take();
        assertEquals(960, first.length);
        // Past the filter's first response, the upsampled level equals the input's.
        String stats = capture.describeStats();
        // `describeStats` starts with the capture's name. Reading it also resets `peak` to 0, as
        // the next assertion checks.
        assertTrue(stats, stats.startsWith("test peak=") && !stats.contains("speechRms=0"));
        assertEquals(0, capture.peak);
        // Dropping queued frames and taking a fresh one makes the next stats cover only frames
        // produced after the reset.
        capture.frameQueue.clear();
        capture.frameQueue.take();
        capture.describeStats();
        capture.frameQueue.take();
        // At the default gain the peak tracks the 10000 input; the delta of 2 absorbs rounding.
        assertEquals(10000, capture.peak, 2);
        // With gain 4, 10000 becomes 40000, above the 16-bit maximum, so the peak settles at the
        // clamp value 32767.
        capture.gainScale = 4.0;
        capture.frameQueue.clear();
        waitFor(() -> capture.peak == 32767);
        // Clearing `running` ends the capture loop so it does not outlive the test.
        capture.running = false;
    }
}
