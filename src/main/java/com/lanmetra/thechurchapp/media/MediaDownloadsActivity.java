package com.lanmetra.thechurchapp.media;

import android.os.Bundle;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;

/**
 * Host of the media downloads screen. Opened with a MediaDownloadsHandler parcel it shows that
 * handler's fragment; started without one it creates its own handler.
 */
public class MediaDownloadsActivity extends FragmentHostActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (handler == null)
        {
            createDownloadsFragment();
        }
    }

    private void createDownloadsFragment()
    {
        handler = new MediaDownloadsHandler();
        HandlerFragment fragment = handler.getFragment();

        handler.loadData();

        showFragment(fragment);
    }
}
