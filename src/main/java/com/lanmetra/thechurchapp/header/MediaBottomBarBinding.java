/*
 * Binds the full bottom media bar and keeps the rewind button's content description in step with
 * the player's playback state. setMedia(...) registers the player as local field 0, sets bit 1 and
 * requests a rebind, and later property changes with field id 0 set bit 1 again through
 * onFieldChange(...). When bit 1 or 4 is set, executeBindings() reads getState() and writes the
 * play description for Paused or the pause description otherwise. setPosition(...) only stores its
 * value.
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

public class MediaBottomBarBinding extends com.lanmetra.thechurchapp.header.MediaPlayerBaseBinding {
    
    private static final IncludedLayouts sIncludes = null;
    
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 2 to 6 come from these ids. Slot 0 is the root, and slot 1 is unlisted and is the
        // button whose description changes. The count of 7 given to mapBindings(...) must stay
        // above slot 6.
        sViewsWithIds.put(R.id.media_bottom_buttons, 2);
        sViewsWithIds.put(R.id.nowplaying_rewind, 3);
        sViewsWithIds.put(R.id.nowplaying_play_loading, 4);
        sViewsWithIds.put(R.id.nowplaying_forward, 5);
        sViewsWithIds.put(R.id.media_playlist_button, 6);
    }
    
    private final RelativeLayout rootLayout;
    
    private long dirtyFlags = -1;
    
    public MediaBottomBarBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    
    private MediaBottomBarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 0 is passed as both rootView and contentView and is also kept as rootLayout, so all
        // three name one RelativeLayout.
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
     * Only field id 0 counts as a change. It sets bit 1, which mask 5 in executeBindings() picks up.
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
     * A null media is accepted. executeBindings() then falls back to the pause description.
     */
    public void setMedia(AudioPlayer Media) {
        // Registering first ties this binding to the new player and drops the watch on any
        // previous one. The new player's property changes then arrive as local field 0.
        this.updateRegistration(0, Media);
        this.media = Media;
        synchronized (this) {
            dirtyFlags |= 1;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }
    public void setPosition(int position) {
        // Sets no flag, and executeBindings() never reads position, so this call changes no view.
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
        // Mask 5 covers bits 1 and 4. Example: after setMedia(player) on a clean binding with the
        // state at Paused, the word is 1 and 1 & 5 = 1, so mediaPlaying becomes true and the play
        // description is chosen.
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
            // Both strings are looked up through the rewind button's resources, so they follow
            // that view's configuration.
            mediaCommon = mediaPlaying ? (rewindButton.getResources().getString(R.string.exo_controls_play_description)) : (rewindButton.getResources().getString(R.string.exo_controls_pause_description));
        }
        if ((dirtyFlags & 5) != 0) {
            // When getBuildSdkInt() is under 4 the old description stays.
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
     * Assigns 4 rather than OR-ing it, so a pending bit 1 is lost. 4 & 5 is still non-zero, so executeBindings()
     * redoes the description.
     */
    public void markDirty() {
        synchronized (this) {
            dirtyFlags = 4;
        }
        requestRebind();
    }
}
