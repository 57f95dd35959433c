/*
 * Shows a checklist for game-audio setup with three rows: developer options, wireless debugging
 * and pairing, each read from BridgeController. onResume runs refreshTask at once, and onPause
 * removes any pending posts of it from handler. pairReceiver listens for the GAME_AUDIO_PAIRED
 * broadcast from onCreate until onDestroy. startPairing first gets notification permission where
 * it is needed, then posts a pairing notice and opens the developer settings screen.
 */
package com.valvavel.mobile;

import common.StatusRunnable;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import ui.ReceiverFilterHolder;

import app.compat.PermissionChecks;

import receivers.PairingBroadcastReceiver;

import app.renlelin.callbacks.BridgeController;
import app.renlelin.callbacks.ClickActionListener;

public final class GameAudioActivity extends ReceiverFilterHolder {

    public final Handler handler = new Handler(Looper.getMainLooper());

    public final StatusRunnable refreshTask = new StatusRunnable(6, this);

    public final PairingBroadcastReceiver pairReceiver = new PairingBroadcastReceiver(2, this);

    /**
     * Pairing counts as finishing the first two steps as well. For example, with developer options
     * off but paired true, the dev row shows as done and its button is hidden.
     */
    public static void refreshRows(GameAudioActivity gameAudioActivity) {
        boolean developmentEnabled = BridgeController.isDevelopmentEnabled(gameAudioActivity);
        boolean wirelessDebuggingEnabled = BridgeController.isWirelessDebuggingEnabled(gameAudioActivity);
        boolean paired = BridgeController.isPaired(gameAudioActivity);
        int devLabel = R.id.tv_dev_label;
        int devButton = R.id.btn_dev_open;
        gameAudioActivity.setRow(devLabel, devButton, gameAudioActivity.getString(R.string.step_dev), developmentEnabled || paired);
        int wirelessLabel = R.id.tv_wireless_label;
        int wirelessButton = R.id.btn_wireless_open;
        gameAudioActivity.setRow(wirelessLabel, wirelessButton, gameAudioActivity.getString(R.string.step_wireless), wirelessDebuggingEnabled || paired);
        int pairLabel = R.id.tv_pair_label;
        int pairButton = R.id.btn_pair;
        gameAudioActivity.setRow(pairLabel, pairButton, gameAudioActivity.getString(R.string.step_pair), paired);
        // Runs after setRow: a button stays enabled while its own setting is still off, so it can
        // open the screen that turns it on.
        gameAudioActivity.findViewById(devButton).setEnabled(!developmentEnabled);
        gameAudioActivity.findViewById(wirelessButton).setEnabled(!wirelessDebuggingEnabled);
        // Only shown once pairing is done
        gameAudioActivity.findViewById(R.id.btn_test).setVisibility(!paired ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_game_audio);
        findViewById(R.id.btn_dev_open).setOnClickListener(new ClickActionListener(this, 0));
        findViewById(R.id.btn_wireless_open).setOnClickListener(new ClickActionListener(this, 1));
        findViewById(R.id.btn_pair).setOnClickListener(new ClickActionListener(this, 2));
        findViewById(R.id.btn_test).setOnClickListener(new ClickActionListener(this, 3));
        findViewById(R.id.btn_route_check).setOnClickListener(new ClickActionListener(this, 4));
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        IntentFilter intentFilter = new IntentFilter("com.valvavel.mobile.GAME_AUDIO_PAIRED");
        PermissionChecks.registerReceiverCompat(this, pairReceiver, intentFilter);
    }

    @Override
    public final void onDestroy() {
        unregisterReceiver(pairReceiver);
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Stops refreshes that are already queued while the screen is not in the foreground.
        handler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is ever requested, so only the first result is checked, and the
        // request code is ignored. On a grant startPairing runs again and now passes its check. A
        // denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPairing();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs right away so the rows show settings the user changed while in the Settings app.
        refreshTask.run();
    }

    public final void openAdbSettings() {
        Bundle bundle = new Bundle();
        bundle.putString(":settings:fragment_args_key", "toggle_adb_wireless");
        // The same key and value go in both as a top-level extra and inside the show_fragment_args
        // bundle, so either kind of lookup finds them.
        Intent intent = new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS").putExtra(":settings:fragment_args_key", "toggle_adb_wireless").putExtra(":settings:show_fragment_args", bundle);
        try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public final void startPairing() {
        // On API 33 and up, posting notifications needs a runtime permission. When it is missing
        // this requests it and returns, and onRequestPermissionsResult calls this method again on
        // a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
            return;
        }
        // The notice is posted before Settings opens, so it is already there when the user leaves
        // the app.
        PairingCodeReceiver.showPairingNotification(this, getString(R.string.pair_notice));
        openAdbSettings();
    }

    /**
     * A done row gets its label passed as the argument of step_done, green text and a hidden
     * button. A row not done gets the plain label, secondary text color and a visible button.
     */
    public final void setRow(int labelId, int buttonId, String label, boolean done) {
        TextView textView = findViewById(labelId);
        String text = label;
        if (done) {
            text = getString(R.string.step_done, text);
        }
        textView.setText(text);
        ((TextView) findViewById(labelId)).setTextColor(getColor(done ? R.color.green : R.color.text_secondary));
        findViewById(buttonId).setVisibility(done ? View.GONE : View.VISIBLE);
    }
}
