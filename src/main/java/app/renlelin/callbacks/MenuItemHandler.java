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
        var result = this.activity;
        switch (item.getItemId()) {
            case 1:
                result.startScan();
                return true;
            case 2:
                result.startActivity(new Intent(result, GameAudioActivity.class));
                return true;
            case 3: {
                var policy = new Intent(result, PolicyActivity.class)
                        .putExtra("page", "privacy")
                        .putExtra("title", result.getString(R.string.меню_конфиденциальность));
                result.startActivity(policy);
                return true;
            }
        }
        return false;
    }

}
