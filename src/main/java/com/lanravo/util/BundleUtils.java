/*
 * Turns a Bundle into a PersistableBundle, the form job extras need, by testing each value's
 * runtime type in a fixed chain and calling the matching put method; nested Bundles go through the
 * same method again.
 */
package com.lanravo.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Conversions between {@link Bundle} and {@link PersistableBundle} (job extras).
 */
public final class BundleUtils {

    private BundleUtils() {
    }

    /**
     * Copies the values a PersistableBundle can hold: String, int, long, double, boolean, their
     * arrays, and nested bundles. Booleans become "true"/"false" Strings below API 22, where
     * PersistableBundle has no putBoolean. Other values are left out.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static PersistableBundle toPersistable(Bundle bundle) {
        PersistableBundle persistable = new PersistableBundle();
        // A null bundle gives an empty PersistableBundle rather than null, so the result can be
        // passed straight on.
        if (bundle == null) {
            return persistable;
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // A null value has no type to test, so it is grouped with String: putString(key, null)
            // keeps the key with a null value instead of dropping it.
            if (value == null || value instanceof String) {
                persistable.putString(key, (String) value);
            } else if (value instanceof Integer) {
                persistable.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                persistable.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                persistable.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                // LOLLIPOP_MR1 is API 22; on API 21 a true flag is stored as the String "true", so
                // readers of these extras see a String there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    persistable.putBoolean(key, (Boolean) value);
                } else {
                    persistable.putString(key, String.valueOf(value));
                }
            } else if (value instanceof String[]) {
                persistable.putStringArray(key, (String[]) value);
            } else if (value instanceof int[]) {
                persistable.putIntArray(key, (int[]) value);
            } else if (value instanceof long[]) {
                persistable.putLongArray(key, (long[]) value);
            } else if (value instanceof double[]) {
                persistable.putDoubleArray(key, (double[]) value);
            } else if (value instanceof Bundle) {
                // A nested Bundle is converted with the same rules, so its booleans and
                // unsupported values are treated as at the top level.
                persistable.putPersistableBundle(key, toPersistable((Bundle) value));
            }
        }
        return persistable;
    }
}
