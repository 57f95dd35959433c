/*
 * Registers broadcast receivers through Context.registerReceiver and starts foreground services. A
 * not-exported receiver that has no broadcast permission is guarded by a permission named after
 * the app's package, and registration throws unless that permission is granted.
 */
package app.compat;

import util.StringHelper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;

public abstract class ReceiverRegistrar {

    public static Intent registerReceiver(
        final Context context,
        final BroadcastReceiver receiver,
        final IntentFilter filter,
        final String broadcastPermission,
        final Handler scheduler,
        int flags) {
        // A not-exported receiver without a permission is guarded by the app's own dynamic permission.
        if ((flags & Context.RECEIVER_NOT_EXPORTED) != 0
                && broadcastPermission == null) {
            final String permission = context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
            // For package p the required permission is p.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION.
            // Any result other than PERMISSION_GRANTED throws RuntimeException, and that includes
            // an app-op denial.
            if (PermissionChecks.checkPermissionAndOp(context, permission) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException(
                        StringHelper.concat("Permission ", permission, " is required by your application to receive broadcasts, please add it to your manifest"));
            }
            // This overload takes no flags, so the receiver is protected by the permission string
            // alone.
            return context.registerReceiver(receiver, filter, permission,
                    scheduler);
        }
        // Of the flags, only the instant-apps visibility bit is passed on.
        return context.registerReceiver(receiver, filter, broadcastPermission,
                scheduler, flags & Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
    }

    public static ComponentName startForegroundService(final Context context, final Intent service) {
        return context.startForegroundService(service);
    }
}
