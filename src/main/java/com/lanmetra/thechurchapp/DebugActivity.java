/*
 * Screen listing debug key/value pairs from ApiManager, each inflated as a row, with two button
 * grids that copy or email the full report. One shared click listener switches on the clicked
 * view's id, so both Copy buttons and both Email buttons behave alike. The home item finishes the
 * screen.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.ViewUtils;

import java.util.ArrayList;

public class DebugActivity extends BaseActivity
{
    private View.OnClickListener createButtonListener(final String text)
    {
        // Captured so the anonymous listener can start activities from this screen.
        final Activity activity = this;

        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dispatch by view id lets a single listener serve all four buttons; other ids are
                // ignored.
                switch (v.getId())
                {
                    case R.id.debugCopy:  // Copy button
                    {
                        Intent intent = new Intent(activity, ClipboardActivity.class);
                        // The full report text travels as the textToCopy extra to
                        // ClipboardActivity.
                        intent.putExtra("textToCopy", text);
                        activity.startActivity(intent);
                        break;
                    }
                    case R.id.debugEmail: // Email button
                    {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "App Debug Menu");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                        emailIntent.setType("plain/text");
                        // createChooser makes the user pick an app each time rather than going to
                        // a default sender.
                        activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.email_chooser)));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        };
    }

    private void populateDebugItems()
    {
        ViewGroup debugContent = (ViewGroup) findViewById(R.id.debugContent);
        ArrayList<Pair<String, String>> debugInfo = ApiManager.collectDebugInfo();
        // The report text is built once and reused for every button, so it reflects the state when
        // the screen was created.
        final String text = ApiManager.buildDebugReport();

        // construct items
        for (Pair<String, String> item : debugInfo)
        {
            // Inflated with a null parent, so the row gets default layout params from addView.
            View itemView = getLayoutInflater().inflate(R.layout.debug_item, null);
            // Rows show the pair's first value as title and its second as subtitle.
            ViewUtils.setText(itemView, android.support.v4.R.id.title, item.first, false);
            ViewUtils.setText(itemView, R.id.subtitle, item.second, false);

            debugContent.addView(itemView);
        }

        // setup copy/email buttons
        View content1 = findViewById(R.id.debugOverlay_buttonGrid1);
        View content2 = findViewById(R.id.debugOverlay_buttonGrid2);

        View.OnClickListener listener = createButtonListener(text);

        // 1st copy
        content1.findViewById(R.id.debugCopy).setOnClickListener(listener);

        content1.findViewById(R.id.debugEmail).setOnClickListener(listener);

        // 2nd copy
        content2.findViewById(R.id.debugCopy).setOnClickListener(listener);

        content2.findViewById(R.id.debugEmail).setOnClickListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If it's a phone, then set orientation to Portrait.
        if (!ScreenUtils.isTablet())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        setContentView(R.layout.debug);

        // Must follow setContentView, since populateDebugItems finds its containers in the debug
        // layout.
        populateDebugItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            default:
                // Other items fall through to the default handling, whose result is returned.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

}
