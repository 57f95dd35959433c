/*
 * Permission checks and receiver registration that adapt to the running Android version.
 * checkSelfPermission answers POST_NOTIFICATIONS from whether notifications are enabled on
 * versions before Tiramisu, and otherwise asks the activity about its own pid and uid.
 * checkPermissionAndOp checks the runtime grant first and then the app op tied to the permission,
 * so a granted permission can still come back as an app-op denial. registerReceiverCompat always
 * registers as not exported, and picks the Tiramisu registrar or ReceiverRegistrar by version.
 */
package app.compat;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import sdk.SdkCompat;
import platform.PermissionUtils;
import platform.AppOpsCompat;
import platform.NotificationManagerCompat;
import common.PackageNames;
import ui.ReceiverFilterHolder;

public abstract class PermissionChecks {

    public static final Object NO_VALUE = null;

    /**
     * A null permission throws before any lookup. Before Tiramisu, POST_NOTIFICATIONS is not a
     * runtime permission, so its result is mapped from areNotificationsEnabled instead.
     */
    public static int checkSelfPermission(final Activity activity, final String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        if (!SdkCompat.isTiramisuOrLater()
                && TextUtils.equals(Manifest.permission.POST_NOTIFICATIONS, permission)) {
            final NotificationManagerCompat compatNm =
                    new NotificationManagerCompat(activity);
            return compatNm.notificationManager.areNotificationsEnabled() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        final int pid = Process.myPid();
        int uid = Process.myUid();
        return activity.checkPermission(permission, pid, uid);
    }

    /**
     * Returns one of three values. PERMISSION_DENIED comes back when the runtime check fails or no
     * package can be found for the uid. PERMISSION_DENIED_APP_OP comes back when the op mode is
     * anything but MODE_ALLOWED. Otherwise the result is PERMISSION_GRANTED, which includes
     * permissions that permissionToOp maps to no op.
     */
    public static int checkPermissionAndOp(final Context context,
            final String permission) {

        int pid = Process.myPid();
        final int uid = Process.myUid();
        String packageName = context.getPackageName();

        final int permissionCheckResult = context.checkPermission(
                permission, pid, uid
            );

        // Only an explicit denial short-circuits here; any other result goes on to the app-op
        // check.
        if (permissionCheckResult != PackageManager.PERMISSION_DENIED) {
            String opName = PermissionUtils.permissionToOp(permission);
            if (opName != null) {
                // With no package name from the context, the first package that shares the uid is
                // used; a uid with no packages counts as denied.
                if (packageName == null) {
                    String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
                    if (packagesForUid != null && packagesForUid.length > 0) {
                        packageName = packagesForUid[0];
                    } else {
                        return PackageManager.PERMISSION_DENIED;
                    }
                }
                int opUid = Process.myUid();
                final String myPackage = context.getPackageName();
                int n;
                // opUid and uid both come from Process.myUid, so this branch depends only on
                // whether the package names match.
                if (opUid == uid && PackageNames.areEqual(myPackage, packageName)) {
                    // On Q and later, two checks must both allow the op: one for the Binder
                    // calling uid and one for this uid with the context's op package. The second
                    // check runs only when the first is MODE_ALLOWED.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        final AppOpsManager mgr = AppOpsCompat.getAppOpsManager(context);
                        n = AppOpsCompat.checkOpNoThrow(mgr, opName, Binder.getCallingUid(), packageName);
                        if (n == AppOpsManager.MODE_ALLOWED) {
                            n = AppOpsCompat.checkOpNoThrow(mgr, opName, uid, AppOpsCompat.getOpPackageName(context));
                        }
                    } else {
                        // Before Q the op is checked through PermissionUtils.noteOp rather than
                        // checkOpNoThrow.
                        n = PermissionUtils.noteOp(PermissionUtils.getSystemService(context, AppOpsManager.class), opName, packageName);
                    }
                } else {
                    n = PermissionUtils.noteOp(PermissionUtils.getSystemService(context, AppOpsManager.class), opName, packageName);
                }
                if (n != AppOpsManager.MODE_ALLOWED) {
                    // denied by the app op
                    return PermissionChecker.PERMISSION_DENIED_APP_OP;
                }
            }
            // granted, or no app op for this permission
            return PackageManager.PERMISSION_GRANTED;
        } else {
            // not granted
            return PackageManager.PERMISSION_DENIED;
        }
    }

    /**
     * Both paths pass no broadcast permission, no handler and RECEIVER_NOT_EXPORTED.
     */
    public static void registerReceiverCompat(final ReceiverFilterHolder context,
            final BroadcastReceiver receiver, IntentFilter filter) {
        if (SdkCompat.isTiramisuOrLater()) {
            TiramisuReceiverRegistrar.registerReceiver(context, receiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
            return;
        }
        ReceiverRegistrar.registerReceiver(context, receiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
    }
}
