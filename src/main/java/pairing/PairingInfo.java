package pairing;

import android.content.SharedPreferences;
import android.net.Uri;

/**
 * One desktop to pair with: where it listens, the token it expects and the SHA-256 fingerprint of
 * its certificate. It comes from a pairing link or from the "pairing" preferences.
 */
public final class PairingInfo {
    public final String host;
    public final int port;
    public final String token;
    public final String fingerprint;

    public PairingInfo(String host, int port, String token, String fingerprint) {
        this.host = host;
        this.port = port;
        this.token = token;
        this.fingerprint = fingerprint;
    }

    /**
     * Parses valvavel://pair?host=…&port=…&token=…&fp=…; throws IllegalArgumentException when the
     * link is not one, or a part is missing or out of range.
     */
    public static PairingInfo fromLink(String link) {
        Uri uri = Uri.parse(link);
        if (!"valvavel".equals(uri.getScheme()) || !"pair".equals(uri.getHost())) {
            throw new IllegalArgumentException("not a pairing link");
        }
        String host = uri.getQueryParameter("host");
        String token = uri.getQueryParameter("token");
        String fingerprint = uri.getQueryParameter("fp");
        int port = Integer.parseInt(String.valueOf(uri.getQueryParameter("port")));
        if (host == null || host.isEmpty() || token == null || token.isEmpty()
                || fingerprint == null || fingerprint.isEmpty() || port <= 0 || port > 65535) {
            throw new IllegalArgumentException("incomplete pairing link");
        }
        return new PairingInfo(host, port, token, fingerprint);
    }

    /** The pairing that pairWithHost saved, or null when there is none. */
    public static PairingInfo fromPrefs(SharedPreferences prefs) {
        String host = prefs.getString("host", null);
        String token = prefs.getString("token", null);
        String fingerprint = prefs.getString("fp", null);
        int port = prefs.getInt("port", 0);
        if (host == null || token == null || fingerprint == null || port <= 0) {
            return null;
        }
        return new PairingInfo(host, port, token, fingerprint);
    }
}
