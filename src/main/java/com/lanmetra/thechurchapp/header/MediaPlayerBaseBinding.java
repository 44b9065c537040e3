/*
 * Shared base for the media bar bindings. It stores the eight views that a subclass maps from its
 * layout, plus the media and position values the subclass binds. The views are final and set once
 * in the constructor, while media and position are written by the subclasses' setters.
 */
package com.lanmetra.thechurchapp.header;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.media.AudioPlayer;

public abstract class MediaPlayerBaseBinding extends ViewDataBinding {
    
    /**
     * Null in NowPlayingBarBinding, which has no button row.
     */
    public final LinearLayout bottomButtons;
    
    public final ImageButton playlistButton;
    
    public final View rootView;
    
    public final ImageButton forwardButton;
    
    public final ImageButton rewindButton;
    
    public final ProgressBar loadingIndicator;
    
    public final ImageButton playButton;
    
    /**
     * MediaBottomBarBinding, MediaBottomBarCompactBinding and NowPlayingBarBinding all pass here
     * the same slot-0 view they pass as rootView.
     */
    public final View contentView;

    protected AudioPlayer media;

    protected int position;
    
    protected MediaPlayerBaseBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
            LinearLayout bottomButtons, ImageButton playlistButton, View rootView,
            ImageButton forwardButton, ImageButton rewindButton, ProgressBar loadingIndicator,
            ImageButton playButton, View contentView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomButtons = bottomButtons;
        this.playlistButton = playlistButton;
        this.rootView = rootView;
        this.forwardButton = forwardButton;
        this.rewindButton = rewindButton;
        this.loadingIndicator = loadingIndicator;
        this.playButton = playButton;
        this.contentView = contentView;
    }
}
