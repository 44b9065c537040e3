/*
 * Starts the system share chooser for this handler: navigate turns the handler into a util
 * SharingData, lets that build the share intent and wraps it in a chooser titled from the
 * share_chooser string. The share type is fixed when the handler is built and is read back through
 * getStyle.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.content.Context;
import android.content.Intent;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.SharingData;

/**
 * Shares text through the system chooser: a default share sends the body and the handler's URL,
 * an HTML share sends the body as HTML.
 */
public class ShareHandler extends NavigationHandler {

    public enum ShareType {
        DEFAULT_SHARE,
        HTML_SHARE
    }

    @Expose
    public String body;

    private final ShareType style;

    public ShareHandler(ShareType style) {
        super();
        this.style = style;
        this.type = HandlerType.Share;
    }

    public ShareType getStyle() {
        return style;
    }

    @Override
    public void navigate(Context context, int errorMessageResourceId, int flags) {
        SharingData sharingData = new SharingData();
        sharingData.copyFromShare(this);

        Intent chooser = Intent.createChooser(sharingData.createShareIntent(), context.getString(R.string.share_chooser));
        chooser.addFlags(flags);
        // A chooser started from a context that is not an Activity, such as the application
        // context, needs FLAG_ACTIVITY_NEW_TASK or Android refuses the start; from an Activity it
        // stays in that activity's task.
        if (!(context instanceof android.app.Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
