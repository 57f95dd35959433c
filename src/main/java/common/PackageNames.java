package common;

import java.util.Objects;

public final class PackageNames {
    private PackageNames() {
    }

    /** True when both names are equal or both are null. */
    public static boolean areEqual(String first, String second) {
        return Objects.equals(first, second);
    }
}
