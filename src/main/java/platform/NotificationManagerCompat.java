/*
 * Looks up NotificationManager once, at construction, so callers reuse the field instead of
 * fetching the service again.
 */
package platform;

import android.app.NotificationManager;
import android.content.Context;

/** Holds the context's NotificationManager. */
public final class NotificationManagerCompat {
    public final NotificationManager notificationManager;

    public NotificationManagerCompat(Context context) {
        this.notificationManager = context.getSystemService(NotificationManager.class);
    }
}
