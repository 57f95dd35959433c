/*
 * Click listener shared by the main screen's buttons; the action code fixed at construction picks
 * what a click does. The actions are starting a scan, opening the privacy page, sharing the app,
 * starting or stopping the stream, opening the game audio screen or showing an overflow menu.
 * Starting a stream goes through MainActivity's launchers: the audio permission request first if
 * needed, then the screen capture consent intent.
 */
package app.renlelin.callbacks;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.valvavel.mobile.GameAudioActivity;
import com.valvavel.mobile.MainActivity;
import com.valvavel.mobile.PolicyActivity;
import com.valvavel.mobile.R;
import com.valvavel.mobile.ScreenStreamService;

public final class MainButtonListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; codes 0 and 3 both start a scan, and any value outside 0 to 6
     * shows the popup menu.
     */
    public final int action;
    public final MainActivity activity;

    public MainButtonListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                activity.startScan();
                return;
            }
            case 1: {
                activity.startActivity(new Intent(activity, PolicyActivity.class).putExtra("page", "privacy").putExtra("title", activity.getString(R.string.privacy)));
                return;
            }
            case 2: {
                activity.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.app_name)).putExtra("android.intent.extra.TEXT", activity.getString(R.string.share_text)), activity.getString(R.string.share_app)));
                return;
            }
            case 3: {
                activity.startScan();
                return;
            }
            case 4: {
                // Streaming needs a selected, paired desktop; without pairingInfo the click only
                // shows a status message.
                if (activity.pairingInfo == null) {
                    activity.setStatusText(activity.getString(R.string.selected_not_connected), false);
                    return;
                }

                // On Android 10 and later a missing record-audio permission is requested first
                // through pairingLauncher, and this click ends there without launching the capture
                // intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    activity.pairingLauncher.launch("android.permission.RECORD_AUDIO");
                    return;
                }

                // The consent intent goes to permissionLauncher, whose callback in MainActivity
                // receives the user's answer.
                Intent captureIntent = ((MediaProjectionManager) activity.getSystemService("media_projection")).createScreenCaptureIntent();
                activity.permissionLauncher.launch(captureIntent);
                return;
            }
            case 5: {
                // Stopping is sent to the service as a STOP_STREAM action, and the UI switches to
                // stopped right away rather than waiting for the service.
                activity.startService((new Intent(activity, ScreenStreamService.class)).setAction("com.valvavel.mobile.STOP_STREAM"));
                activity.setStreamingState(false);
                String stoppedText = activity.getString(R.string.status_stopped);
                activity.setStatusText(stoppedText, true);
                return;
            }
            case 6: {
                activity.startActivity(new Intent(activity, GameAudioActivity.class));
                return;
            }
            default: {
                PopupMenu popup = new PopupMenu(activity, view);
                Menu menu = popup.getMenu();
                // Item ids 1 to 3 are what MenuItemHandler receives; the order arguments keep the
                // listed order even when item 2 is left out.
                menu.add(0, 1, 0, activity.getString(R.string.wireless_adb_setup));
                // The item with id 2 is only offered on Android 11 and later and reuses the
                // permission button's current label.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    menu.add(0, 2, 1, activity.permissionButton.getText());
                }

                menu.add(0, 3, 2, activity.getString(R.string.privacy));
                popup.setOnMenuItemClickListener(new MenuItemHandler(activity));
                popup.show();
            }
        }
    }
}
