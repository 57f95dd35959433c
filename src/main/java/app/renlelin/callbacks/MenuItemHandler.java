/*
 * Handles popup menu clicks by item id. Id 1 starts a QR scan, id 2 opens GameAudioActivity, and
 * id 3 opens PolicyActivity on its privacy page with a localized title. Handled ids return true
 * and any other id returns false.
 */
package app.renlelin.callbacks;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.valvavel.mobile.GameAudioActivity;
import com.valvavel.mobile.MainActivity;
import com.valvavel.mobile.PolicyActivity;
import com.valvavel.mobile.R;

public final class MenuItemHandler implements PopupMenu.OnMenuItemClickListener
{
    public final MainActivity activity;

    public MenuItemHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem item) {
        // These ids are plain integers and must match the ids given to the menu items.
        switch (item.getItemId()) {
            case 1:
                activity.startScan();
                return true;
            case 2:
                activity.startActivity(new Intent(activity, GameAudioActivity.class));
                return true;
            case 3: {
                var policy = new Intent(activity, PolicyActivity.class)
                        .putExtra("page", "privacy")
                        .putExtra("title", activity.getString(R.string.меню_конфиденциальность));
                activity.startActivity(policy);
                return true;
            }
        }
        return false;
    }

}
