/*
 * Dialog button listener that opens its stored URL with an ACTION_VIEW intent and lets the system
 * choose the app; which button was pressed is not checked.
 */
package app.renlelin.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.valvavel.mobile.MainActivity;

public final class UrlOpenListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;

    public UrlOpenListener(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent browserOpen = new Intent("android.intent.action.VIEW", Uri.parse(url));
        activity.startActivity(browserOpen);
    }
}
