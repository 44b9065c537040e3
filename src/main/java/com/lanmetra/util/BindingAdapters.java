package com.lanmetra.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Layout values that the generated header bindings write into their views: sizes and margins in
 * pixels.
 */
public class BindingAdapters {

    /**
     * Sets the view's margins to margin plus each side's value.
     */
    public static void setMargins(View view, int margin, int top, int bottom, int left, int right) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.setMargins(margin + left, margin + top, margin + right, margin + bottom);
            view.setLayoutParams(marginParams);
        }
    }

    /**
     * A height above 1 is in pixels; up to 1 it is the fraction of the screen height, e.g. 0.43.
     */
    public static void setGradientHeight(View view, float height) {
        if (height <= 1) {
            height = height * view.getResources().getDisplayMetrics().heightPixels;
        }
        setLayoutHeight(view, (int) height);
    }

    public static void setLayoutHeight(View view, int height) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * Sets the width and height where they are not 0 (0 keeps the layout's own), and the left, top
     * and bottom margins.
     */
    public static void applyDimensions(View view, int width, int height, int marginLeft, int marginTop, int marginBottom) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        if (width != 0) {
            params.width = width;
        }
        if (height != 0) {
            params.height = height;
        }
        if (params instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            marginParams.leftMargin = marginLeft;
            marginParams.topMargin = marginTop;
            marginParams.bottomMargin = marginBottom;
        }
        view.setLayoutParams(params);
    }
}
