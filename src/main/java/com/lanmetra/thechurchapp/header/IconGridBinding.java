/*
 * Binds a layout of four image views spread over one or more root views, with no variables to set.
 * Construction finds the views, clears their tags and schedules one binding pass. That pass only
 * resets the dirty flags, since nothing here is bound to data.
 */
package com.lanmetra.thechurchapp.header;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

public class IconGridBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    public final ImageView firstImage;
    public final ImageView secondImage;
    public final ImageView thirdImage;
    public final ImageView fourthImage;
    private final View rootView;
    private long mDirtyFlags = -1L;

    /**
     * All roots are scanned together. Because sIncludes and sViewsWithIds are null, each of the
     * five views is found through its binding tag. roots needs at least one element, because
     * roots[0] goes to the base constructor.
     */
    public IconGridBinding(DataBindingComponent bindingComponent, View[] roots) {
        super(bindingComponent, roots[0], 0);
        final Object[] bindings = mapBindings(bindingComponent, roots, 5, sIncludes, sViewsWithIds);
        this.firstImage = (ImageView) bindings[3];
        this.firstImage.setTag(null);
        this.secondImage = (ImageView) bindings[1];
        this.secondImage.setTag(null);
        this.thirdImage = (ImageView) bindings[4];
        this.thirdImage.setTag(null);
        this.fourthImage = (ImageView) bindings[2];
        this.fourthImage.setTag(null);
        this.rootView = (View) bindings[0];
        this.rootView.setTag(null);
        setRootTag(roots);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Runs after invalidateAll. Clearing the flags under the lock is what lets hasPendingBindings
     * return false afterwards.
     */
    @Override
    protected void executeBindings() {
        synchronized (this) {
            final long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
}
