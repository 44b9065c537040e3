/*
 * Shared base for the album header bindings. It holds the album view, action button, text
 * container and title view that a subclass maps from its layout. It also holds the media and
 * position values that the subclass binds.
 */
package com.lanmetra.thechurchapp.header;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.media.MediaAlbumView;

public abstract class MediaAlbumBinding extends ViewDataBinding {
    
    public final MediaAlbumView albumView;
    
    public final Button actionButton;
    
    /**
     * Can be null, because MediaAlbumTitleBinding passes null for it.
     */
    public final LinearLayout textContainer;
    
    public final TextView titleView;
    
    protected MediaAlbumBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            MediaAlbumView albumView, Button actionButton, LinearLayout textContainer,
            TextView titleView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.albumView = albumView;
        this.actionButton = actionButton;
        this.textContainer = textContainer;
        this.titleView = titleView;
    }

    protected AudioPlayer media;

    /**
     * Written by the subclasses' setPosition(...) and read in their executeBindings().
     */
    protected int position;
}
