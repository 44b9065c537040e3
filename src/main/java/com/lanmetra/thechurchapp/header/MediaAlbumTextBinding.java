/*
 * Binds an album header layout whose only live expression sizes the album view from position.
 * setVariable(...) routes ids 7 and 9 to setMedia(...) and setPosition(...). setPosition(...) sets
 * bit 2 and schedules a rebind. executeBindings() takes and clears the flag word under the lock,
 * then calls BindingAdapters.applyDimensions(...) when bit 2 or 4 is set. A field change on local
 * field 0 sets bit 1, which that mask ignores.
 */
package com.lanmetra.thechurchapp.header;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.media.MediaAlbumView;
import com.lanmetra.util.BindingAdapters;

public class MediaAlbumTextBinding extends MediaAlbumBinding {
    
    private static final IncludedLayouts sIncludes = null;
    
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slots 2 to 4 come from these ids, while slot 0 (the root layout) and slot 1 (the album
        // view) are not listed. The count of 5 given to mapBindings(...) must stay above slot 4.
        sViewsWithIds.put(R.id.text_container, 2);
        sViewsWithIds.put(android.support.v4.R.id.title, 3);
        sViewsWithIds.put(R.id.subtitle, 4);
    }
    
    private final android.support.constraint.ConstraintLayout rootLayout;
    
    private long dirtyFlags = -1;
    
    public MediaAlbumTextBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    
    private MediaAlbumTextBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local field count, giving one observable slot, id 0, that
        // onFieldChange(...) receives.
        super(bindingComponent, root, 1,
                (MediaAlbumView) bindings[1],
                (Button) bindings[4],
                (LinearLayout) bindings[2],
                (TextView) bindings[3]);
        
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
                // Unboxing a null Integer throws NullPointerException, and a value of another type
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
     * Stores the player without setting a flag or requesting a rebind, so this call alone redraws
     * nothing.
     */
    public void setMedia(AudioPlayer Media) {
        this.media = Media;
    }
    /**
     * Bit 2 plus notification of id 9 makes the next executeBindings() pass position to albumView.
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

        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        position = this.position;
        // Mask 6 covers bits 2 and 4. Example: setPosition(12) on a clean binding leaves 2, and 2
        // & 6 = 2, so albumView gets 12 as the sixth argument with zeros elsewhere. A word holding
        // only 1 skips the call.
        if ((dirtyFlags & 6) != 0) {
            BindingAdapters.applyDimensions(albumView, 0, 0, 0, 0, position);
        }
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until the first executeBindings(), and again after
            // setPosition(...) or a field change with id 0.
            return dirtyFlags != 0;
        }
    }
    
    /**
     * Assigns 4, discarding pending bits. 4 & 6 = 4 still makes executeBindings() apply the current position.
     */
    public void markDirty() {
        synchronized (this) {
            dirtyFlags = 4;
        }
        requestRebind();
    }

}
