/*
 * Binds a layout with an ImageView and two plain views that has no variables or binding
 * expressions. The constructor maps the three views, clears their tags and schedules a first
 * rebind. executeBindings() then only clears the flag word. setVariable(...) and
 * onFieldChange(...) reject every id, so after the first pass only markDirty() makes
 * hasPendingBindings() true again.
 */
package com.lanmetra.thechurchapp.header;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

public class ImageViewsBinding extends ViewDataBinding {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    
    private static final SparseIntArray sViewsWithIds = null;
    
    public final ImageView imageView;
    
    public final View topView;
    
    public final View bottomView;
    
    /**
     * Any non-zero value counts as pending, and every read or write of it happens while holding
     * the lock on this.
     */
    private long dirtyFlags = -1;
    
    public ImageViewsBinding(DataBindingComponent bindingComponent, View[] root) {
        super(bindingComponent, root[0], 0);
        // The first root view is used as the binding root. The array must have at least three
        // slots, since slots 0 to 2 are read below.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.imageView = (ImageView)bindings[0];
        this.imageView.setTag(null);
        this.topView = (View)bindings[1];
        this.topView.setTag(null);
        this.bottomView = (View)bindings[2];
        this.bottomView.setTag(null);
        setRootTag(root);
        markDirty();
    }
    
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
    
    @Override
    protected void executeBindings() {
        // Reading and zeroing under one lock keeps a concurrent markDirty() from being lost
        // between the two steps.
        synchronized (this) {
            long dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
    
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }
    
    /**
     * Sets the flags to 1, replacing the initial -1, so hasPendingBindings() reports work pending.
     */
    public void markDirty() {
        synchronized (this) {
            dirtyFlags = 1;
        }
        requestRebind();
    }
    
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
