/*
 * Binds the compact bottom media bar, which maps the same views as the full bar and keeps the
 * rewind button's content description matched to playback state. setVariable(...) sends id 7 to
 * setMedia(...), which registers the player, sets bit 1 and requests a rebind, and id 9 to
 * setPosition(...), which only stores. Field changes with id 0 also set bit 1. executeBindings()
 * clears the word under the lock and, for bit 1 or 4, picks the play description when the state is
 * Paused and the pause description for any other state.
 */
package com.lanmetra.thechurchapp.header;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.util.PlaybackState;

public class MediaBottomBarCompactBinding extends com.lanmetra.thechurchapp.header.MediaPlayerBaseBinding {
    
    private static final IncludedLayouts sIncludes = null;
    
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 2 to 6 come from these ids, and slots 0 and 1 are not listed. mapBindings(...)
        // gets 7 so that slot 6 fits.
        sViewsWithIds.put(R.id.media_bottom_buttons, 2);
        sViewsWithIds.put(R.id.nowplaying_rewind, 3);
        sViewsWithIds.put(R.id.nowplaying_play_loading, 4);
        sViewsWithIds.put(R.id.nowplaying_forward, 5);
        sViewsWithIds.put(R.id.media_playlist_button, 6);
    }
    
    private final RelativeLayout rootLayout;
    
    private long dirtyFlags = -1;
    
    public MediaBottomBarCompactBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    
    private MediaBottomBarCompactBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One slot-0 RelativeLayout serves as rootView, contentView and rootLayout, and slot 1
        // becomes rewindButton.
        super(bindingComponent, root, 1,
                (LinearLayout) bindings[2],
                (ImageButton) bindings[6],
                (View) bindings[0],
                (ImageButton) bindings[5],
                (ImageButton) bindings[1],
                (ProgressBar) bindings[4],
                (ImageButton) bindings[3],
                (View) bindings[0]);
        
        rootLayout = (RelativeLayout) bindings[0];
        rootLayout.setTag(null);
        rootView.setTag(null);
        rewindButton.setTag(null);
        contentView.setTag(null);
        setRootTag(root);
        markDirty();
    }
    
    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch (variableId) {
            case 7: {
                setMedia((AudioPlayer) variable);
                break;
            }
            case 9: {
                setPosition((Integer) variable);
                break;
            }
            default: {
                variableSet = false;
                break;
            }
        }
        return variableSet;
    }
    
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onMediaFieldChanged((AudioPlayer) object, fieldId);
        }
        return false;
    }
    
    /**
     * Only field id 0 counts: it sets bit 1 and returns true, while other ids leave the flags
     * alone and return false.
     */
    private boolean onMediaFieldChanged(AudioPlayer Media, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    dirtyFlags |= 1;
                }
                return true;
        }
        return false;
    }
    
    /**
     * Accepts null. With no player, executeBindings() picks the pause description.
     */
    public void setMedia(AudioPlayer Media) {
        // Registering first replaces any earlier player in local field 0, so only this player's
        // changes reach onFieldChange(...).
        this.updateRegistration(0, Media);
        this.media = Media;
        synchronized (this) {
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }
    /**
     * Stores only; no flag is set and executeBindings() does not read position.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        String mediaCommon = null;
        PlaybackState playState = null;
        boolean mediaPlaying = false;

        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        AudioPlayer Media = this.media;
        // Example: a field change on a clean binding leaves the word at 1, and 1 & 5 = 1, so
        // getState() is read again. Any state other than Paused then selects the pause
        // description.
        if ((dirtyFlags & 5) != 0) {
            playState = (Media) == null ? null : Media.getState();
            mediaPlaying = playState == PlaybackState.Paused;
        }
        if ((dirtyFlags & 5) != 0) {
            if (mediaPlaying) {
                dirtyFlags |= 0x10;
            } else {
                dirtyFlags |= 0x8;
            }
            // The text comes from the rewind button's resources.
            mediaCommon = mediaPlaying ? (rewindButton.getResources().getString(R.string.exo_controls_play_description)) : (rewindButton.getResources().getString(R.string.exo_controls_pause_description));
        }
        if ((dirtyFlags & 5) != 0) {
            // If getBuildSdkInt() returns less than 4 the description is not touched.
            if (this.getBuildSdkInt() >= 4) {
                rewindButton.setContentDescription(mediaCommon);
            }
        }
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }
    
    /**
     * Overwrites the flags with 4, clearing any pending bit 1. executeBindings() still reacts, since 4 & 5 = 4.
     */
    public void markDirty() {
        synchronized (this) {
            dirtyFlags = 4;
        }
        requestRebind();
    }
}
