/*
 * Static wrapper over the untyped Bundle.getParcelable, which returns null when the key is absent.
 */
package util;

import android.os.Bundle;
import android.os.Parcelable;

public final class BundleCompat {
    private BundleCompat() {}

    public static Parcelable getParcelable(Bundle bundle, String key) {
        return bundle.getParcelable(key);
    }
}
