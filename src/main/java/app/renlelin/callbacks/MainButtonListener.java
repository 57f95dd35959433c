package app.renlelin.callbacks;

import android.content.Context;
import android.content.Intent;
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
                Context context = activity;
                context.startActivity(new Intent(context, PolicyActivity.class).putExtra("page", "privacy").putExtra("title", context.getString(R.string.privacy)));
                return;
            }
            case 2: {
                Context context = activity;
                context.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.SUBJECT", context.getString(R.string.app_name)).putExtra("android.intent.extra.TEXT", context.getString(R.string.share_text)), context.getString(R.string.share_app)));
                return;
            }
            case 3: {
                activity.startScan();
                return;
            }
            case 4: {
                if (activity.pairingInfo == null) {
                    activity.setStatusText(activity.getString(R.string.selected_not_connected), false);
                    return;
                }

                if (Build.VERSION.SDK_INT >= 29 && activity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                    activity.pairingLauncher.launch("android.permission.RECORD_AUDIO");
                    return;
                }

                Intent captureIntent = ((MediaProjectionManager) activity.getSystemService("media_projection")).createScreenCaptureIntent();
                activity.permissionLauncher.launch(captureIntent);
                return;
            }
            case 5: {
                MainActivity mainActivity = activity;
                mainActivity.startService((new Intent(mainActivity, ScreenStreamService.class)).setAction("com.valvavel.mobile.STOP_STREAM"));
                mainActivity.setStreamingState(false);
                String stoppedText = mainActivity.getString(R.string.status_stopped);
                mainActivity.setStatusText(stoppedText, true);
                return;
            }
            case 6: {
                Context context = activity;
                context.startActivity(new Intent(context, GameAudioActivity.class));
                return;
            }
            default: {
                MainActivity menuActivity = activity;
                PopupMenu popup = new PopupMenu(menuActivity, view);
                Menu menu = popup.getMenu();
                menu.add(0, 1, 0, menuActivity.getString(R.string.wireless_adb_setup));
                if (Build.VERSION.SDK_INT >= 30) {
                    menu.add(0, 2, 1, menuActivity.permissionButton.getText());
                }

                menu.add(0, 3, 2, menuActivity.getString(R.string.privacy));
                popup.setOnMenuItemClickListener(new MenuItemHandler(menuActivity));
                popup.show();
            }
        }
    }
}
