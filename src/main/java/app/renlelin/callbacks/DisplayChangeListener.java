package app.renlelin.callbacks;

import android.hardware.display.DisplayManager;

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
        if (displayId == 0 && service.captureHandler != null)
            service.scheduleCapture();
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
    }
}
