/*
 * Binds the title variant of the album header, which has no text container and sizes the album
 * view from position. Ids 7 and 9 reach setMedia(...) and setPosition(...) through
 * setVariable(...). setPosition(...) sets bit 2 and requests a rebind. executeBindings() snapshots
 * and clears the flag word under the lock, and when bit 2 or 4 is set it passes position to
 * BindingAdapters.applyDimensions(...) as the fourth argument.
 */
package com.lanmetra.thechurchapp.header;

import android.databinding.DataBindingComponent;
import android.support.v4.R;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.media.MediaAlbumView;
import com.lanmetra.util.BindingAdapters;

public class MediaAlbumTitleBinding extends MediaAlbumBinding {
    
    private static final IncludedLayouts sIncludes = null;
    
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 2 and 3 come from these ids, while slots 0 and 1 are the root layout and album
        // view. mapBindings(...) is given 4 so that slot 3 fits.
        sViewsWithIds.put(R.id.title, 2);
        sViewsWithIds.put(com.lanmetra.thechurchapp.AppResources.R.id.subtitle, 3);
    }
    
    private final android.support.constraint.ConstraintLayout rootLayout;
    
    private long dirtyFlags = -1;
    
    public MediaAlbumTitleBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    
    private MediaAlbumTitleBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1,
                (MediaAlbumView) bindings[1],
                (Button) bindings[3],
                null,
                (TextView) bindings[2]);
        
        albumView.setTag(null);
        rootLayout = (android.support.constraint.ConstraintLayout)bindings[0];
        rootLayout.setTag(null);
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
                // A null Integer throws NullPointerException on unboxing, and any other type
                // throws ClassCastException.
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
     * Field id 0 sets bit 1. executeBindings() tests only bits 2 and 4, so this bit alone leaves albumView as it
     * is.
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
     * Stores the player only, with no flag, no registration and no rebind request.
     */
    public void setMedia(AudioPlayer Media) {
        this.media = Media;
    }
    /**
     * Sets bit 2 and notifies id 9, so the next executeBindings() resizes albumView.
     */
    public void setPosition(int position) {
        this.position = position;
        synchronized (this) {
            dirtyFlags |= 2;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }
    
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        int position = 0;

        // Copying and zeroing under one lock means a bit that another thread sets after this block
        // waits for the next pass instead of being lost.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        position = this.position;
        // Example: setPosition(8) on a clean binding leaves 2, and 2 & 6 = 2, so albumView gets 8.
        // A word holding only 1 gives 1 & 6 = 0 and skips the call.
        if ((dirtyFlags & 6) != 0) {
            BindingAdapters.applyDimensions(albumView, 0, 0, position, 0, 0);
        }
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Stays true until executeBindings() zeroes the word, including after a field change
            // that will not alter any view.
            return dirtyFlags != 0;
        }
    }
    
    /**
     * Replaces the flags with 4, dropping pending bits. 4 & 6 = 4, so the first executeBindings() applies
     * position, which is 0 until set.
     */
    public void markDirty() {
        synchronized (this) {
            dirtyFlags = 4;
        }
        requestRebind();
    }

}
