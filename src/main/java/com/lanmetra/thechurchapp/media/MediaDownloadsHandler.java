/*
 * Navigation entry for media downloads. Its target is MediaDownloadsActivity, and it has no data
 * to load. It builds a NowPlayingDownloadsFragment on first request and reuses it until
 * resetFragment clears it. Its intent adds flags so that an existing downloads activity is reused
 * instead of a new one being stacked.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class MediaDownloadsHandler extends NavigationHandler
{
    //region ##### Instance Variables ###############################

    protected HandlerFragment fragment = null;

    //endregion #### End Instance Variables ########################

    //region ##### Super Methods ###################################

    public MediaDownloadsHandler()
    {
        // Sets the handler type for media downloads.
        this.type = HandlerType.MediaDownloads;
    }

    @Override
    public boolean loadData()
    {
        // Nothing to load.
        return true;
    }

    @Override
    public Class<?> getTargetActivityClass()
    {
        return MediaDownloadsActivity.class;
    }

    @Override
    public HandlerFragment getFragment()
    {
        // The fragment is created lazily and cached, and resetFragment forces a new one on the
        // next call.
        if (fragment == null)
        {
            fragment = new NowPlayingDownloadsFragment(this);
        }
        return fragment;
    }

    @Override
    public Intent getIntent(Context context)
    {
        Intent intent = super.getIntent(context);
        // SINGLE_TOP reuses the activity when it is already on top, and REORDER_TO_FRONT brings an
        // existing instance forward from deeper in the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }

    @Override
    public void resetFragment()
    {
        fragment = null;
    }

    //endregion #### End Super Methods #############################
}
