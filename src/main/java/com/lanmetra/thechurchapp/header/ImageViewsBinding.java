package com.lanmetra.thechurchapp.header;

import android.b.d;
import android.b.m;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

public class ImageViewsBinding extends m {
    
    private static final b_2 sIncludes = null;
    
    private static final SparseIntArray sViewsWithIds = null;
    
    public final ImageView imageView;
    
    public final View topView;
    
    public final View bottomView;
    
    private long dirtyFlags = -1;
    
    /**
     * root must hold at least one view: root[0] goes to the superclass, so an empty array throws
     * before any field is assigned.
     */
    public ImageViewsBinding(d bindingComponent, View[] root) {
        super(bindingComponent, root[0], 0);
        // Three slots, read back in order as imageView, topView and bottomView. There is no id
        // table, so the count of 3 alone sets the size.
        final Object[] bindings = a(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.imageView = (ImageView)bindings[0];
        this.imageView.setTag(null);
        this.topView = (View)bindings[1];
        this.topView.setTag(null);
        this.bottomView = (View)bindings[2];
        this.bottomView.setTag(null);
        a(root);
        markDirty();
    }
    
    /**
     * This layout declares no variables, so every variable id is refused.
     */
    @Override
    public boolean a(int variableId, Object variable) {
        return false;
    }
    
    @Override
    protected void c() {
        synchronized (this) {
            long dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
    
    @Override
    public boolean d() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }
    
    /**
     * Sets the flags to 1, replacing the initial -1, so d() reports work pending.
     */
    public void markDirty() {
        synchronized (this) {
            dirtyFlags = 1;
        }
        e();
    }
    
    @Override
    protected boolean a(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
