/*
 * Display listener that asks the screen stream service to schedule a new capture whenever the
 * default display changes. Additions and removals are ignored.
 */
package app.renlelin.callbacks;

import android.hardware.display.DisplayManager;
import android.view.Display;

import com.valvavel.mobile.ScreenStreamService;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final ScreenStreamService service;

    public DisplayChangeListener(ScreenStreamService service) {
        this.service = service;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        // A null captureHandler means there is no capture thread to schedule on, so the change is
        // dropped.
        if (displayId == Display.DEFAULT_DISPLAY && service.captureHandler != null)
            service.scheduleCapture();
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
