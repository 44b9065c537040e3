/*
 * Trampoline that forwards a navigation handler from CastManager and always finishes itself. As
 * the task root it queues the handler for later and opens SplashActivity in a new task; otherwise
 * it navigates at once through navigateOrShowError with the content-unavailable message and
 * single-top and reorder-to-front flags.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.util.cast.CastManager;

public class CastActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Check if there is any queued-up navigation
        NavigationHandler castHandler = (NavigationHandler) CastManager.getNavigationHandler();

        if (isTaskRoot())
        {
            // No existing task: queue the handler and start from the splash screen
            if (castHandler != null)
            {
                // A null handler is not queued, but the splash screen still starts.
                TheChurchApp.handlerQueue.add(castHandler);
            }

            // Show splash screen
            Intent launchIntent = new Intent(this, SplashActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        }
        else
        {
            NavigationHandler.navigateOrShowError(castHandler, this, R.string.error_content_is_unavailable, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        finish();
    }
}
