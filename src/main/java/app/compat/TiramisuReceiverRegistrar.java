/*
 * Registers a receiver through the Context overload that also takes a broadcast permission, a
 * delivery Handler and flags, and returns what that call returns.
 */
package app.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/** Android 13 and later take the exported flags with the registration itself. */
public abstract class TiramisuReceiverRegistrar {

    public static Intent registerReceiver(
        final Context context,
        final BroadcastReceiver receiver,
        final IntentFilter filter,
        final String broadcastPermission,
        final Handler scheduler,
        int flags) {
        // flags goes through unchanged, and nothing here checks the SDK level before the call.
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }
}
