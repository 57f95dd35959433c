package sdk;

import android.os.Build;

public final class SdkCompat {
    private SdkCompat() {
    }

    /** True on Android 13 (API 33) and later. */
    public static boolean isTiramisuOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
