package util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The desktop's licence and the app's release feed. The releases address is the system property
 * valvavel.releases.url, so a run can point it at a server on this machine.
 */
public final class LicenseChecker {
    public static final String RELEASES_URL_PROPERTY = "valvavel.releases.url";
    public static final String DEFAULT_RELEASES_URL = "https://downloads.example/android/releases.json";

    private LicenseChecker() {
    }

    /**
     * The licence field of the desktop's pairing reply holds its expiry in epoch milliseconds.
     * Returns that expiry while it is still ahead, and 0 when the field is absent, bad or past.
     */
    public static long parseExpiry(String license) {
        if (license == null || license.trim().isEmpty()) {
            return 0L;
        }
        long expiry;
        try {
            expiry = Long.parseLong(license.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
        return expiry > System.currentTimeMillis() ? expiry : 0L;
    }

    /** GETs the releases JSON, {"versionCode": …, "url": …}; throws when the fetch fails. */
    public static JSONObject fetchLatestRelease() throws Exception {
        URL url = new URL(System.getProperty(RELEASES_URL_PROPERTY, DEFAULT_RELEASES_URL));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(7000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            connection.disconnect();
        }
    }
}
