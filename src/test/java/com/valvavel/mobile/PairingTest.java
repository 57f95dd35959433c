/*
 * Tests each way `MainActivity` pairs with a `DesktopReceiver`: a deep link, a scanned QR result,
 * and values saved in preferences. A new receiver starts before each test and closes after it.
 * `assertPairedWithDesktop` is the shared success check. It requires the desktop's name on screen,
 * exactly one accepted connection, the connecting panel shown, and the "pairing" preferences
 * holding the desktop's loopback host, port, token and fingerprint. The failure test runs bad
 * links, a cancelled scan and three failing saved pairings. It requires the idle panel with an
 * error, unchanged saved values, and no connection accepted.
 */
package com.valvavel.mobile;

import static com.valvavel.mobile.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import desktop.DesktopReceiver;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pairing.PairingInfo;

/** Jobs 2, 3 and 4: pairing with the desktop stand-in, as the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One receiver per test, so `accepted` counts only the current test's connections.
     */
    private DesktopReceiver desktop;

    @Before
    public void startDesktop() throws Exception {
        desktop = new DesktopReceiver("Test desktop");
    }

    @After
    public void stopDesktop() throws Exception {
        desktop.close();
    }

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity launchWithSaved(PairingInfo saved) {
        // `commit` writes synchronously, so the launched activity finds the saved pairing when it
        // starts.
        context.getSharedPreferences("pairing", 0).edit().putString("host", saved.host).putInt("port", saved.port)
                .putString("token", saved.token).putString("fp", saved.fingerprint).commit();
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    private void assertPairedWithDesktop(MainActivity main) throws Exception {
        // Polls because the connection completes after launch; the desktop's name in the detail
        // text marks the pairing done.
        waitFor(() -> desktop.name.equals(main.detailText.getText().toString()));
        // Exactly one connection proves the activity connected once, not once per path it took.
        assertEquals(1, desktop.accepted.size());
        assertEquals(View.VISIBLE, main.connectingPanel.getVisibility());
        assertEquals(context.getString(R.string.label_show_qr), main.statusText.getText().toString());
        assertFalse(main.startButton.isEnabled());
        SharedPreferences prefs = context.getSharedPreferences("pairing", 0);
        // The receiver's link carries the loopback host, and the activity stores it exactly as
        // given.
        assertEquals("127.0.0.1", prefs.getString("host", null));
        assertEquals(desktop.server.getLocalPort(), prefs.getInt("port", 0));
        assertEquals(desktop.token, prefs.getString("token", null));
        assertEquals(desktop.fingerprint, prefs.getString("fp", null));
    }

    @Test
    public void deepLinkPairs() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(desktop.link())).setPackage(context.getPackageName());
        // Checks that the manifest routes this view intent to `MainActivity` before launching with
        // it.
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertPairedWithDesktop(launch(link));
    }

    @Test
    public void scannedCodePairs() throws Exception {
        MainActivity main = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // Tapping the retry area starts the scanner for a result. The checks below require QR
        // codes only, with the beep turned off.
        main.findViewById(R.id.retry_area).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PortraitCaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        assertFalse(scan.getBooleanExtra("BEEP_ENABLED", true));
        // Simulates the scanner returning the desktop's link under the "SCAN_RESULT" key.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", desktop.link()));
        assertPairedWithDesktop(main);
    }

    @Test
    public void savedPairingReconnects() throws Exception {
        assertPairedWithDesktop(launchWithSaved(PairingInfo.fromLink(desktop.link())));
    }

    @Test
    public void failedPairingsShowTheErrorAndKeepState() throws Exception {
        MainActivity main = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // A link with port 0 is refused at once as an invalid code, without contacting the
        // desktop.
        main.pairFromLink("valvavel://pair?host=127.0.0.1&port=0&token=t&fp=f");
        assertEquals(context.getString(R.string.invalid_code), main.errorText.getText().toString());
        assertEquals(View.VISIBLE, main.idlePanel.getVisibility());
        assertEquals(View.GONE, main.connectingPanel.getVisibility());

        main.findViewById(R.id.btn_phone_code).performClick();
        // Returns RESULT_CANCELED with no data from the scanner the phone-code button opened.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.пояснение_qr_не_пэирован), main.statusText.getText().toString());

        int closedPort;
        // Binds a free port and closes it again, so nothing listens there and a connection to it
        // fails.
        try (ServerSocket gone = new ServerSocket(0)) {
            closedPort = gone.getLocalPort();
        }
        PairingInfo good = PairingInfo.fromLink(desktop.link());
        // One bad field per case: a fingerprint other than the desktop's, a wrong token, and the
        // closed port.
        PairingInfo[] failing = {
                new PairingInfo(good.host, good.port, good.token, "00".repeat(32)),
                new PairingInfo(good.host, good.port, "wrong", good.fingerprint),
                new PairingInfo(good.host, closedPort, good.token, good.fingerprint)};
        // Errors are matched by index with `failing`. A null entry asks only for some non-empty
        // error, with no fixed text.
        String[] errors = {"certificate mismatch", "pairing rejected", null};
        for (int i = 0; i < failing.length; i++) {
            MainActivity failed = launchWithSaved(failing[i]);
            // Copied into a local so the lambda captures an effectively final value instead of the
            // loop index.
            String expected = errors[i];
            waitFor(() -> failed.idlePanel.getVisibility() == View.VISIBLE && failed.errorText.getText().length() > 0
                    && (expected == null || expected.equals(failed.errorText.getText().toString())));
            assertEquals(View.GONE, failed.connectingPanel.getVisibility());
            // The preferences still hold the failing values, so a failed attempt neither clears
            // nor rewrites the saved pairing.
            PairingInfo kept = PairingInfo.fromPrefs(context.getSharedPreferences("pairing", 0));
            assertEquals(failing[i].token, kept.token);
            assertEquals(failing[i].fingerprint, kept.fingerprint);
            assertEquals(failing[i].port, kept.port);
        }
        // None of the failing attempts reached an accepted connection on the desktop.
        assertEquals(0, desktop.accepted.size());
    }
}
