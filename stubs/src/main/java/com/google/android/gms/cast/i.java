package com.google.android.gms.cast;

import android.os.Bundle;

/**
 * Stand-in for Play services' cast media metadata (MediaMetadata, here under its shrunk name
 * {@code i}), which the app only builds and hands to the cast device: its string fields.
 */
public class i {
    private final Bundle fields = new Bundle();

    public i(int mediaType) {
    }

    public void putString(String key, String value) {
        fields.putString(key, value);
    }

    public String getString(String key) {
        return fields.getString(key);
    }
}
