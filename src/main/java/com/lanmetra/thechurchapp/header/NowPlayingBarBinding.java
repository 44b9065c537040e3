/*
 * Binds the now-playing bar, which has no button row, and keeps the rewind button's content
 * description matched to playback state. setVariable(...) sends id 7 to setMedia(...) and id 9 to
 * setPosition(...). setMedia(...) registers the player as local field 0, sets bit 1 and requests a
 * rebind. Property changes with field id 0 set bit 1 through onFieldChange(...). executeBindings()
 * clears the word under the lock and, when bit 1 or 4 is set, writes the play description for
 * Paused and the pause description otherwise.
 */
package com.lanmetra.thechurchapp.header;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.util.PlaybackState;

public class NowPlayingBarBinding extends MediaPlayerBaseBinding {
    
    private static final IncludedLayouts sIncludes = null;
    
    /**
     * Maps view ids to binding slots. The highest slot, 5, must stay below the count of 6 passed
     * to mapBindings(...).
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.nowplaying_rewind, 2);
        sViewsWithIds.put(R.id.nowplaying_play_loading, 3);
        sViewsWithIds.put(R.id.nowplaying_forward, 4);
        sViewsWithIds.put(R.id.media_playlist_button, 5);
    }
    
    private final RelativeLayout rootLayout;
    
    private long dirtyFlags = -1;
    
    public NowPlayingBarBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    
    private NowPlayingBarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // bottomButtons is null here. Slot 0 is given as rootView and contentView and kept as
        // rootLayout, and slot 1, which has no id entry, becomes rewindButton.
        super(bindingComponent, root, 1,
                null,
                (ImageButton)bindings[5],
                (View) bindings[0],
                (ImageButton) bindings[4],
                (ImageButton) bindings[1],
                (ProgressBar) bindings[3],
                (ImageButton) bindings[2],
                (View) bindings[0]);
        
        rootLayout = (RelativeLayout)bindings[0];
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
     * Field id 0 sets bit 1 so the next executeBindings() recomputes the description. Other field ids report no
     * change.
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
     * Registers the player as local field 0, replacing any earlier one, then sets bit 1 and
     * requests a rebind. A null player leaves playState null in executeBindings(), which selects
     * the pause description.
     */
    public void setMedia(AudioPlayer Media) {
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

        // Reading and zeroing together under the lock keeps a bit set by onMediaFieldChanged(...)
        // on another thread from slipping between the two steps.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        AudioPlayer Media = this.media;
        // Mask 5 covers bits 1 and 4. Example: setMedia(player) on a clean binding with the state
        // at Paused leaves 1, and 1 & 5 = 1, so mediaPlaying is true.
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
            // When mediaPlaying is true the play description is chosen, otherwise the pause
            // description, both from the rewind button's resources.
            mediaCommon = mediaPlaying ? (rewindButton.getResources().getString(R.string.exo_controls_play_description)) : (rewindButton.getResources().getString(R.string.exo_controls_pause_description));
        }
        if ((dirtyFlags & 5) != 0) {
            // Below 4 the description is left as it was.
            if (this.getBuildSdkInt() >= 4) {
                rewindButton.setContentDescription(mediaCommon);
            }
        }
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until the first executeBindings(), and again after
            // setMedia(...) or a field change with id 0.
            return dirtyFlags != 0;
        }
    }
    
    /**
     * Replaces the whole flag word with 4, dropping a pending media bit. 4 alone still passes mask
     * 5 in executeBindings().
     */
    public void markDirty() {
        synchronized (this) {
            dirtyFlags = 4;
        }
        requestRebind();
    }

}
