/*
 * Builds a row or column of sharing buttons from a detail feed's SharingData: setSharing clears
 * the old buttons and adds Twitter, E-mail and Buy, each only when its data is present, and a
 * press hands off to NavigationHandler or AppUtil. setStyle picks the orientation.
 */
package com.lanmetra.thechurchapp.handlers.sharing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppUtil;

import java.net.URL;

/**
 * A row of sharing buttons for a detail screen: Twitter, E-mail and Buy, each shown only when the
 * sharing data has what it needs.
 */
public class SharingView extends LinearLayout {

    /**
     * The data last given to setSharing; the E-mail and Buy listeners read it when they are
     * pressed.
     */
    private SharingData sharing;

    /**
     * The constructor that layout inflation calls, so the view can be declared in XML.
     */
    public SharingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 0 lays the buttons out in a row, any other style in a column.
     */
    public void setStyle(int style) {
        setOrientation(style == 0 ? HORIZONTAL : VERTICAL);
    }

    public void setSharing(SharingData sharing) {
        this.sharing = sharing;
        // Buttons from earlier data are removed first, so a null sharing leaves the view empty.
        removeAllViews();
        if (sharing == null) {
            return;
        }

        // The feed's shared link stands in when it has no Twitter link; this URL is captured now,
        // not read at press time.
        final URL twitterUrl = sharing.twitterUrl != null ? sharing.twitterUrl : sharing.url;
        if (twitterUrl != null) {
            addButton(R.id.sharing_twitter, R.string.sharing_twitter, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationHandler.navigate("twitter", twitterUrl, getContext());
                }
            });
        }

        // Either a subject or a body is enough for the button; the missing one is passed on as
        // null.
        if (sharing.emailSubject != null || sharing.emailBody != null) {
            addButton(R.id.sharing_email, R.string.sharing_email, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtil.sendEmail(getContext(), SharingView.this.sharing.emailSubject, SharingView.this.sharing.emailBody);
                }
            });
        }

        if (sharing.buyUrl != null) {
            addButton(R.id.sharing_buy, R.string.sharing_buy, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationHandler.navigate("externalBrowser", SharingView.this.sharing.buyUrl, getContext());
                }
            });
        }
    }

    private void addButton(int id, int textResId, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(textResId);
        button.setOnClickListener(listener);
        // Zero width with weight 1 lets the buttons split a horizontal row equally, so three
        // buttons get a third each.
        addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }
}
