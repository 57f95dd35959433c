package events;

import com.valvavel.mobile.ScreenStreamService;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Hands the encoder's H.264 output to the service as video packets (type 1): a flag byte (1 for
 * codec config), the presentation time in microseconds, then the encoded data.
 */
public final class ServiceEventCallback {
    public final int kind;
    public final ScreenStreamService service;

    public ServiceEventCallback(int kind, ScreenStreamService service) {
        this.kind = kind;
        this.service = service;
    }

    public final void sendH264(ByteBuffer data, long ptsUs, boolean config) throws IOException {
        byte[] payload = new byte[9 + data.remaining()];
        ByteBuffer.wrap(payload).put((byte) (config ? 1 : 0)).putLong(ptsUs).put(data);
        service.sendPacket(1, payload);
    }
}
