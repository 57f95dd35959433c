/*
 * When the system ends the media projection, the screen stream service is told to stop itself,
 * ending the session along with the projection.
 */
package app.renlelin.callbacks;

import android.media.projection.MediaProjection;

import com.valvavel.mobile.ScreenStreamService;

public final class ProjectionStopCallback extends MediaProjection.Callback {
    public final ScreenStreamService service;

    public ProjectionStopCallback(ScreenStreamService service) {
        this.service = service;
    }

    @Override
    public final void onStop() {
        service.stopSelf();
    }
}
