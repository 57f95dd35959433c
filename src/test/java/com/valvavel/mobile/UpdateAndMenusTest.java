package com.valvavel.mobile;

import static com.valvavel.mobile.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.PopupMenu;

import app.renlelin.callbacks.MenuItemHandler;
import app.renlelin.callbacks.PolicyWebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 1 (update check against a releases server on this machine) and job 6 (privacy page, share, menu). */
@RunWith(RobolectricTestRunner.class)
public class UpdateAndMenusTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Starts MainActivity while a releases server on 127.0.0.1 offers versionCode; returns after it was asked. */
    private MainActivity launchWithRelease(int versionCode) throws Exception {
        // Counts served requests so the launch can wait for exactly one update check.
        AtomicInteger asked = new AtomicInteger();
        // Port 0 picks a free port, read back below to build the releases address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/releases.json", exchange -> {
            // The body mirrors the releases JSON that `fetchLatestRelease` parses: a versionCode
            // and a download url.
            byte[] body = ("{\"versionCode\":" + versionCode + ",\"url\":\"https://downloads.example/valvavel-2.apk\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted only after the response is closed, so the launch waits until the body has
            // been sent.
            asked.incrementAndGet();
        });
        server.start();
        // The earlier value is put back in `finally`, so later tests see the property as it was.
        String property = System.getProperty("valvavel.releases.url");
        System.setProperty("valvavel.releases.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/releases.json");
        try {
            // Installed by the package installer, not from Play: the app checks for updates itself.
            shadowOf(context.getPackageManager()).setInstallSourceInfo(context.getPackageName(), "com.google.android.packageinstaller", "com.google.android.packageinstaller");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Waiting for the request, pausing 200 ms, then idling the main looper gives the app
            // time to read the reply and show any dialog it posted.
            waitFor(() -> asked.get() == 1);
            Thread.sleep(200);
            shadowOf(main.getMainLooper()).idle();
            return main;
        } finally {
            System.setProperty("valvavel.releases.url", property);
            server.stop(0);
        }
    }

    @Test
    public void newerReleaseOffersDownloadInBrowser() throws Exception {
        MainActivity main = launchWithRelease(2);
        // versionCode 2 brings up the update dialog while 1 does not, so the installed version
        // counts as older than 2.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's result is posted to the main looper, so it is idled before reading the
        // started activity.
        shadowOf(main.getMainLooper()).idle();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://downloads.example/valvavel-2.apk", browser.getDataString());
    }

    @Test
    public void sameReleaseOffersNothing() throws Exception {
        launchWithRelease(1);
        // Version 1 brings up no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void privacyPageOpensAndCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The `preview_left` view opens the privacy page through an intent, which starts
        // `PolicyActivity` below.
        main.findViewById(R.id.preview_left).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, open).setup().get();
        assertEquals(context.getString(R.string.privacy), policy.titleText.getText().toString());
        assertEquals("https://policy.example/privacy?app=1", shadowOf(policy.webView).getLastLoadedUrl());
        PolicyWebViewClient client = new PolicyWebViewClient(policy);
        // An https link on the policy host stays in the WebView, so `shouldOverrideUrlLoading`
        // returns false.
        assertFalse(client.shouldOverrideUrlLoading(policy.webView, request("https://policy.example/terms?app=1")));
        // A mailto link is taken out of the WebView and handed to an `ACTION_SENDTO` activity
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(policy.webView, request("mailto:privacy@policy.example")));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(policy).getNextStartedActivity().getAction());
        ((ViewGroup) policy.webView.getParent()).getChildAt(2).performClick();
        // The click on the WebView parent's third child just before this line finishes the page.
        assertTrue(policy.isFinishing());
    }

    /**
     * A main-frame GET request with a user gesture and no headers for the given URL, enough for
     * the client's checks.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void shareAndMenuItems() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // `btn_scan` shares the app: a chooser wrapping a text intent with the app name as
        // subject.
        main.findViewById(R.id.btn_scan).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(context.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(context.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.btn_game_audio).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // The popup holds three items, ids 1 to 3: scanner, game-audio screen and privacy page.
        assertEquals(3, menu.size());
        // The handler is built directly and fed the popup's items, which checks the routing
        // without clicking through the popup.
        MenuItemHandler handler = new MenuItemHandler(main);
        handler.onMenuItemClick(menu.findItem(1));
        assertEquals(PortraitCaptureActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        handler.onMenuItemClick(menu.findItem(2));
        assertEquals(GameAudioActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        handler.onMenuItemClick(menu.findItem(3));
        assertEquals("privacy", shadowOf(main).getNextStartedActivity().getStringExtra("page"));
    }
}
