/*
 * Computes the margins, padding and gradient sizes of the now-playing controls and pushes them to
 * the views through BindingAdapters. The inputs are a system-insets rectangle, an integer offset
 * and dimension resources. setSystemInsets and setOffset each store their value, set a dirty bit
 * under the object lock and request a rebind. executeBindings then swaps the flags for zero under
 * the same lock and recomputes only the groups whose bits are set: mask 14 (insets, offset, full)
 * drives the controls and gradients, and mask 12 (offset, full) drives the info view. A resource
 * boolean picks a fixed-height or a relative bottom gradient.
 */
package com.lanmetra.thechurchapp.header;

import android.graphics.Rect;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.thechurchapp.media.MediaBackgroundView;
import com.lanmetra.thechurchapp.media.MediaBottomControls;
import com.lanmetra.thechurchapp.media.MediaInfoView;
import com.lanmetra.thechurchapp.media.MediaTopControls;
import com.lanmetra.thechurchapp.media.MediaVideoFrame;
import com.lanmetra.util.BindingAdapters;

/**
 * Binds the now-playing views. Their margins and gradient sizes come from the system insets plus a
 * shared offset. Dirty bits: 1 is media field 0, 2 is insets, 4 is offset and 8 is a full rebind.
 * executeBindings() adds 16 or 32 to its local copy to choose the gradient mode.
 */
public class NowPlayingBinding extends android.databinding.ViewDataBinding {
    /**
     * With both tables null, each of the eight views is located through its binding tag, which is
     * why the constructor clears all eight tags.
     */
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;
    private AudioPlayer media;
    private int offset;
    /**
     * -1 holds every bit until the constructor's markAllDirty call replaces it with 8;
     * hasPendingBindings reports true while any bit remains.
     */
    private long mDirtyFlags = -1;
    public final MediaBottomControls bottomControls;
    public final MediaBackgroundView backgroundView;
    public final ImageView scrimView;
    public final MediaInfoView infoView;
    public final ImageView gradientView;
    public final MediaTopControls topControls;
    public final MediaVideoFrame videoFrame;
    public final View dimView;
    /**
     * May stay null; executeBindings then treats every inset as 0.
     */
    private Rect systemInsets;

    public NowPlayingBinding(android.databinding.DataBindingComponent bindingComponent, View[] root) {
        // The layout has several roots and root[0] becomes the binding root; the 1 is the count of
        // observed local fields, matching the single local id 0 handled in onFieldChange.
        super(bindingComponent, root[0], 1);
        Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.bottomControls = (MediaBottomControls) bindings[7];
        this.bottomControls.setTag(null);
        this.backgroundView = (MediaBackgroundView) bindings[2];
        this.backgroundView.setTag(null);
        this.scrimView = (ImageView) bindings[4];
        this.scrimView.setTag(null);
        this.infoView = (MediaInfoView) bindings[6];
        this.infoView.setTag(null);
        this.gradientView = (ImageView) bindings[3];
        this.gradientView.setTag(null);
        this.topControls = (MediaTopControls) bindings[5];
        this.topControls.setTag(null);
        this.videoFrame = (MediaVideoFrame) bindings[0];
        this.videoFrame.setTag(null);
        this.dimView = (View) bindings[1];
        this.dimView.setTag(null);
        setRootTag(root);
        markAllDirty();
    }

    /**
     * Reached through onFieldChange for local id 0; only field id 0 marks bit 1 and returns true,
     * and any other field id is ignored.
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

    public void setSystemInsets(Rect systemInsets) {
        this.systemInsets = systemInsets;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        // Id 14 is the same id that setVariable(int, Object) routes to setSystemInsets.
        notifyPropertyChanged(14);
        requestRebind();
    }

    /**
     * Stores the player only; unlike setOffset and setSystemInsets it sets no dirty bit and
     * requests no rebind.
     */
    public void setMedia(AudioPlayer media) {
        this.media = media;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids 7, 9 and 14 route to the three setters, and false tells the caller this layout has
        // no such variable; case 9 unboxes an Integer, so a null value there throws.
        switch (variableId) {
            case 7:
                setMedia((AudioPlayer) variable);
                return true;
            case 9:
                setOffset(((Integer) variable).intValue());
                return true;
            case 14:
                setSystemInsets((Rect) variable);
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

    public void setOffset(int offset) {
        this.offset = offset;
        synchronized (this) {
            this.mDirtyFlags |= 4;
        }
        notifyPropertyChanged(9);
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing under the lock means a setter that runs during this pass sets a
        // fresh bit and triggers another pass instead of being lost.
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        int padding = 0;
        float gradientHeight = 0.0f;
        Rect insets = this.systemInsets;
        int offset = this.offset;
        int bottomControlsMarginBottom = 0;
        int topControlsMarginVertical = 0;
        int topControlsMarginRight = 0;
        int topControlsMarginLeft = 0;
        int insetBottom = 0;
        int bottomControlsMarginRight = 0;
        int bottomControlsMarginLeft = 0;
        int insetRight = 0;
        int insetLeft = 0;
        int gradientMinHeight = 0;
        int insetTop = 0;
        int infoViewMarginTop = 0;
        int infoViewMarginBottom = 0;
        // Every controls margin below is offset plus one inset side plus a dimension; for example
        // offset 10, insetBottom 24 and a 16 px margin-bottom offset give
        // bottomControlsMarginBottom 10 + 24 + 16 = 50.
        if ((dirtyFlags & 14) != 0) {
            boolean heightLocked = this.scrimView.getResources().getBoolean(R.bool.nowplaying_bottom_gradient_fixed_height_enabled);
            // 32 selects the fixed-height gradient, 16 the relative one
            if ((14 & dirtyFlags) != 0) {
                if (heightLocked) {
                    dirtyFlags |= 32;
                } else {
                    dirtyFlags |= 16;
                }
            }
            // A null rectangle leaves all four insets at 0, so the margins fall back to offset
            // plus the dimension.
            if (insets != null) {
                insetLeft = insets.left;
                insetTop = insets.top;
                insetBottom = insets.bottom;
                insetRight = insets.right;
            }
            // getDimension returns pixels as a float; the int cast drops the fraction before
            // adding, so 16.5 px counts as 16.
            bottomControlsMarginBottom = offset + (insetBottom + ((int) this.bottomControls.getResources().getDimension(R.dimen.nowplaying_ui_bottom_controls_margin_bottom_offset)));
            topControlsMarginVertical = offset + (insetTop + ((int) this.topControls.getResources().getDimension(R.dimen.nowplaying_ui_top_controls_margin_offset_vertical)));
            topControlsMarginLeft = offset + (insetLeft + ((int) this.topControls.getResources().getDimension(R.dimen.nowplaying_ui_top_controls_margin_offset_left)));
            topControlsMarginRight = offset + (insetRight + ((int) this.topControls.getResources().getDimension(R.dimen.nowplaying_ui_top_controls_margin_offset_right)));
            bottomControlsMarginLeft = offset + (insetLeft + ((int) this.bottomControls.getResources().getDimension(R.dimen.nowplaying_ui_bottom_controls_margin_offset_left)));
            // The right margin of the bottom controls has no dimension term, only offset and the
            // right inset.
            bottomControlsMarginRight = offset + insetRight;
            // The offset counts on both sides: offset 8, insetTop 24 and a 120 px fixed height
            // give 8 * 2 + 24 + 120 = 160.
            gradientMinHeight = (offset * 2) + (insetTop + ((int) this.gradientView.getResources().getDimension(R.dimen.nowplaying_ui_gradient_fixed_height)));
        }
        // Mask 12 leaves out the insets bit, so an insets change alone never touches the info
        // view, whose margins depend only on offset and dimensions.
        if ((12 & dirtyFlags) != 0) {
            infoViewMarginBottom = offset + ((int) this.infoView.getResources().getDimension(R.dimen.nowplaying_ui_bottom_controls_margin_top_offset));
            infoViewMarginTop = offset + ((int) this.infoView.getResources().getDimension(R.dimen.nowplaying_ui_top_controls_margin_offset_vertical));
        }
        if ((32 & dirtyFlags) != 0) {
            // Fixed mode adds the bottom inset in float without truncating the dimension: offset
            // 8, a 120 px height and insetBottom 48 give 16 + 120 + 48 = 184.
            gradientHeight = offset * 2.0f + this.scrimView.getResources().getDimension(R.dimen.nowplaying_ui_gradient_fixed_height) + insetBottom;
        }
        if ((14 & dirtyFlags) != 0) {
            // The resource is read again here; in relative mode the 32 branch was skipped and the
            // scrim gets 0.43 in place of a pixel height.
            if (!this.scrimView.getResources().getBoolean(R.bool.nowplaying_bottom_gradient_fixed_height_enabled)) {
                gradientHeight = 0.43f;
            }
            // padding is the bare offset, passed to bottomControls in the same argument position
            // where topControls and infoView receive their top margins.
            padding = offset;
        }
        if ((14 & dirtyFlags) != 0) {
            // All four views in this group are reset together whenever any bit in 14 is set, even
            // if only one input changed.
            BindingAdapters.setMargins(this.bottomControls, 0, padding, bottomControlsMarginBottom, bottomControlsMarginLeft, bottomControlsMarginRight);
            BindingAdapters.setGradientHeight(this.scrimView, gradientHeight);
            BindingAdapters.setLayoutHeight(this.gradientView, gradientMinHeight);
            BindingAdapters.setMargins(this.topControls, 0, topControlsMarginVertical, 0, topControlsMarginLeft, topControlsMarginRight);
        }
        if ((12 & dirtyFlags) != 0) {
            // The info view's left and right margins are the bare offset.
            BindingAdapters.setMargins(this.infoView, 0, infoViewMarginTop, infoViewMarginBottom, offset, offset);
        }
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

    /**
     * Assigns 8 rather than OR-ing it, dropping pending bits; 8 alone satisfies both masks 14 and
     * 12, so the next pass recomputes every view.
     */
    public void markAllDirty() {
        synchronized (this) {
            this.mDirtyFlags = 8;
        }
        requestRebind();
    }
}
