/*
 * Binds the splash layout, which has no variables and no observed fields, so setVariable and
 * onFieldChange always return false. Four views are found by id and three by tag. The only binding
 * work is that the first executeBindings pass after markAllDirty makes the background image and
 * logo image visible.
 */
package com.lanmetra.thechurchapp.header;

import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.widgets.BetterImageView;

public class SplashBinding extends android.databinding.ViewDataBinding {
    private static final IncludedLayouts sIncludes = null;
    /**
     * The four ids map to binding slots 3 to 6, and those views keep their tags; slots 0 to 2 are
     * found by tag, and the constructor clears it.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * -1 includes bit 1, so a pass before markAllDirty runs would also set the images visible.
     */
    private long mDirtyFlags = -1;
    public final BetterImageView launchBackground;
    public final BetterImageView backgroundImage;
    public final ConstraintLayout launchFooter;
    public final BetterImageView logoImage;
    public final BetterImageView launchLogo;
    private final ConstraintLayout rootLayout;
    public final ProgressBar splashSpinner;

    static {
        sViewsWithIds.put(R.id.launch_background, 3);
        sViewsWithIds.put(R.id.launch_logo, 4);
        sViewsWithIds.put(R.id.launch_footer, 5);
        sViewsWithIds.put(R.id.splash_spinner, 6);
    }

    public SplashBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // The 0 is the count of observed local fields, since nothing in this layout is observable.
        super(bindingComponent, root, 0);
        Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.launchBackground = (BetterImageView) bindings[3];
        this.backgroundImage = (BetterImageView) bindings[2];
        this.backgroundImage.setTag(null);
        this.launchFooter = (ConstraintLayout) bindings[5];
        this.logoImage = (BetterImageView) bindings[1];
        this.logoImage.setTag(null);
        this.launchLogo = (BetterImageView) bindings[4];
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.splashSpinner = (ProgressBar) bindings[6];
        setRootTag(root);
        markAllDirty();
    }

    public static SplashBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // A view without this layout's tag throws a RuntimeException naming the tag found.
        if ("layout/splash_0".equals(view.getTag())) {
            return new SplashBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable ids exist for this layout, so every id is rejected.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        boolean z = true;
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
            if ((1 & dirtyFlags) != 0) {
                if ((1 & dirtyFlags) != 0) {
                    z = false;
                }
                dirtyFlags |= z ? 0 : 2;
            }
        }
        // Visibility is set only on a pass whose flags include bit 1; with flags at 0 the views
        // keep whatever visibility they have.
        if ((1 & dirtyFlags) != 0) {
            this.backgroundImage.setVisibility(View.VISIBLE);
            this.logoImage.setVisibility(View.VISIBLE);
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
     * Bit 1 is the only bit executeBindings() acts on.
     */
    public void markAllDirty() {
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }
}
