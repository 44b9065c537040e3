/*
 * Copies the string extra textToCopy to the system clipboard as plain text labelled with the app
 * name, then finishes without showing anything.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;

import com.lanmetra.thechurchapp.s_7NXQJS.R;

/**
 * Puts the text of the extra "textToCopy" on the clipboard and closes at once.
 */
public class ClipboardActivity extends Activity {
    public static final String EXTRA_TEXT_TO_COPY = "textToCopy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String text = getIntent().getStringExtra(EXTRA_TEXT_TO_COPY);
        if (text != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text));
        }
        // finish runs whether or not the extra was present, so an intent without text just closes
        // the activity.
        finish();
    }
}
