/*
 * Common activity base that tracks destruction on every API level and shows string results as the
 * action bar title. isActive combines isFinishing with isDestroyedCompat, which uses isDestroyed
 * from API 17 and otherwise the destroyed flag set in onDestroy.
 */
package com.lanmetra.thechurchapp;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;

import com.lanmetra.thechurchapp.api.StringCallback;
import com.lanmetra.thechurchapp.s_7NXQJS.R;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.appMenu.AppMenu;

public class BaseActivity extends AppCompatActivity implements StringCallback
{
    private boolean destroyed = false;
    protected AppMenu appMenu = null;

    public boolean isActive()
    {
        return !isFinishing() && !isDestroyedCompat();
    }

    @Override
    public void onResult(String message)
    {
        FadingTextView titleView = (FadingTextView) findViewById(R.id.actionbar_title);

        if (titleView != null)
        {
            titleView.setText(message);
        }
    }

    public boolean isDestroyedCompat()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return isDestroyed();
        }
        else
        {
            return destroyed;
        }
    }

    public AppMenu getAppMenu()
    {
        return appMenu;
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy so the flag is already true while the superclass tears down.
        destroyed = true;
        super.onDestroy();
    }
}
