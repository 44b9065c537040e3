/*
 * Stand-in for ExoPlayer 2's ui.AspectRatioFrameLayout (not served by any registry): a FrameLayout
 * that keeps the video's aspect ratio. Resize modes: 0 fit, 1 fixed width, 2 fixed height, 3 fill.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {
    private float videoAspectRatio;
    private int resizeMode;

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float widthHeightRatio) {
        if (videoAspectRatio != widthHeightRatio) {
            videoAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (videoAspectRatio <= 0 || resizeMode == 3 || width == 0 || height == 0) {
            return;
        }
        // Any mismatch between the video and view ratios, however slight, resizes the view in this
        // stub, unlike ExoPlayer's class, which leaves the view as measured when they differ by 1%
        // or less.
        float viewAspectRatio = (float) width / height;
        if (resizeMode == 1 || (resizeMode == 0 && videoAspectRatio > viewAspectRatio)) {
            height = (int) (width / videoAspectRatio);
        } else {
            width = (int) (height * videoAspectRatio);
        }
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
