/*
 * Wireless-debugging pairing from a notification. showPairingNotification posts a notice whose
 * reply takes the pairing port and the six-digit code that Settings shows (for example
 * "37115 482915"); the receiver pairs with them through BridgeController's connection manager,
 * stores game_audio/paired, logs the outcome and broadcasts GAME_AUDIO_PAIRED.
 */
package com.valvavel.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Bundle;

import app.renlelin.callbacks.BridgeController;

public final class PairingCodeReceiver extends BroadcastReceiver {
    /**
     * RemoteInput stores the typed reply under this key, and onReceive reads it back with the same
     * key.
     */
    public static final String KEY_REPLY = "pairing_reply";

    public static void showPairingNotification(Context context, String text) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel must exist before notify; creating it again with the same id on later calls
        // is allowed.
        manager.createNotificationChannel(new NotificationChannel("renlelin_pairing", context.getString(R.string.game_audio_title), NotificationManager.IMPORTANCE_HIGH));
        String label = context.getString(R.string.pair_port) + " + " + context.getString(R.string.pair_code);
        // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and it
        // must be mutable so the system can add the typed reply to the intent.
        PendingIntent reply = PendingIntent.getBroadcast(context, 2, new Intent(context, PairingCodeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        Notification.Action action = new Notification.Action.Builder(Icon.createWithResource(context, android.R.drawable.ic_menu_send), label, reply)
                .addRemoteInput(new RemoteInput.Builder(KEY_REPLY).setLabel(label).build()).build();
        Notification notification = new Notification.Builder(context, "renlelin_pairing").setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(context.getString(R.string.game_audio_title)).setContentText(text).addAction(action).build();
        // Id 4102 is also used for the success and retry notices, so each replaces the previous
        // one instead of stacking.
        manager.notify(4102, notification);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Null when the intent carries no RemoteInput results; text is then null and pairing
        // fails.
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = results == null ? null : results.getCharSequence(KEY_REPLY);
        // Splits on runs of non-digits, so "37115 482915" and "37115-482915" both give two parts.
        // Text that starts with a non-digit gives an empty first part, which makes three parts.
        String[] parts = text == null ? new String[0] : text.toString().trim().split("[^0-9]+");
        // goAsync keeps the broadcast alive after onReceive returns, so the network pairing can
        // run off the main thread; that thread calls finish at its end.
        PendingResult pending = goAsync();
        new Thread(() -> {
            boolean paired = false;
            try {
                // pair runs only when there are exactly two parts. A port too large for an int
                // makes parseInt throw, which is caught below, and the code stays a String so
                // leading zeros are kept.
                paired = parts.length == 2 && BridgeController.getConnectionManager(context).pair(Integer.parseInt(parts[0]), parts[1]);
            } catch (Exception e) {
                BridgeController.appendLog("pairing failed: " + e);
            }
            BridgeController.appendLog("pairing " + (paired ? "done" : "failed: reply \"" + text + "\""));
            if (paired) {
                // commit writes synchronously, so the flag is stored before GAME_AUDIO_PAIRED goes
                // out.
                context.getSharedPreferences("game_audio", Context.MODE_PRIVATE).edit().putBoolean("paired", true).commit();
                context.getSystemService(NotificationManager.class).notify(4102, new Notification.Builder(context, "renlelin_pairing").setSmallIcon(android.R.drawable.stat_sys_warning)
                        .setContentTitle(context.getString(R.string.game_audio_title)).setContentText(context.getString(R.string.pair_success)).setAutoCancel(true).build());
                // setPackage limits the broadcast to this app's receivers, such as
                // PairingBroadcastReceiver.
                context.sendBroadcast(new Intent("com.valvavel.mobile.GAME_AUDIO_PAIRED").setPackage(context.getPackageName()));
            } else {
                // A fresh reply notice replaces the old one so the user can try again.
                showPairingNotification(context, context.getString(R.string.pair_failed));
            }
            pending.finish();
        }, "RenleLinPairing").start();
    }
}
