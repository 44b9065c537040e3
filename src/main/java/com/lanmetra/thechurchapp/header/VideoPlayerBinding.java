/*
 * Binds the video surface layout: an AspectRatioFrameLayout root found by tag, plus a SurfaceView
 * and a SubtitleView found by id. setVariable routes id 7 to setMedia and id 9 to setResizeMode,
 * and both setters only store their values. The observed player reaches onChangeMedia through
 * onFieldChange, where field 0 sets bit 1. executeBindings acts on bit 4 alone, which markAllDirty
 * sets.
 */
package com.lanmetra.thechurchapp.header;

import android.util.SparseIntArray;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.media.AudioPlayer;

public class VideoPlayerBinding extends android.databinding.ViewDataBinding {
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private AudioPlayer media;
    private int resizeMode;
    private long mDirtyFlags = -1;
    public final AspectRatioFrameLayout aspectRatioLayout;
    public final SubtitleView subtitleView;
    public final SurfaceView surfaceView;

    static {
        // Slots 1 and 2 are found by id and keep their tags; slot 0 is found by tag, and the
        // constructor clears it.
        sViewsWithIds.put(R.id.surface_view, 1);
        sViewsWithIds.put(R.id.exo_subtitles, 2);
    }

    public VideoPlayerBinding(android.databinding.DataBindingComponent bindingComponent, View[] root) {
        // root[0] of the root array is the binding root; the 1 is the count of observed local
        // fields, matching local id 0 in onFieldChange.
        super(bindingComponent, root[0], 1);
        Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.aspectRatioLayout = (AspectRatioFrameLayout) bindings[0];
        this.aspectRatioLayout.setTag(null);
        this.subtitleView = (SubtitleView) bindings[2];
        this.surfaceView = (SurfaceView) bindings[1];
        setRootTag(root);
        markAllDirty();
    }

    /**
     * Only field id 0 marks bit 1 and returns true; other field ids mark nothing.
     */
    private boolean onChangeMedia(AudioPlayer media, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    this.mDirtyFlags |= 1;
                }
                return true;
            default:
                return false;
        }
    }

    public void setMedia(AudioPlayer media) {
        this.media = media;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 7:
                setMedia((AudioPlayer) variable);
                return true;
            case 9:
                // Unboxing a null Integer here throws.
                setResizeMode(((Integer) variable).intValue());
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeMedia((AudioPlayer) object, fieldId);
            default:
                return false;
        }
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        if ((4 & dirtyFlags) != 0) {
            // The value passed is the literal 0, applied on each pass where bit 4 is set.
            this.aspectRatioLayout.setResizeMode(0);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        // True while any bit is set, including the initial -1 before the constructor's
        // markAllDirty.
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Bit 4 is the only bit executeBindings() checks.
     */
    public void markAllDirty() {
        synchronized (this) {
            this.mDirtyFlags = 4;
        }
        requestRebind();
    }
}
