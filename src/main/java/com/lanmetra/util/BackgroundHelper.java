package com.lanmetra.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanmetra.util.image.ImageRequests;

/**
 * Backgrounds behind images and the text laid over them: a colour fill of the given size with,
 * optionally, a shadow that darkens the lower part (shadowRatio of the height) so white text
 * stays readable. An image request still running on the view is cleared first, so it can't
 * replace the background afterwards.
 */
public class BackgroundHelper {

	private static final float DEFAULT_SHADOW_RATIO = 0.5f;
	/**
	 * Alpha of the shadow at the bottom edge.
	 */
	private static final float SHADOW_ALPHA = 0.6f;

	public static void loadBackground(ImageRequests loader, View view, int width, int height) {
		applyBackground(loader, view, width, height);
	}

	public static void applyBackground(ImageRequests loader, View view, int width, int height) {
		applyBackground(loader, view, width, height, Color.TRANSPARENT, DEFAULT_SHADOW_RATIO, true, Gravity.CENTER_HORIZONTAL);
	}

	public static void setBackground(ImageRequests loader, View view, int width, int height, int color) {
		applyBackground(loader, view, width, height, color, DEFAULT_SHADOW_RATIO, true, Gravity.CENTER_HORIZONTAL);
	}

	public static void setBackground(ImageRequests loader, View view, int width, int height, int color, float shadowRatio) {
		applyBackground(loader, view, width, height, color, shadowRatio, true, Gravity.CENTER_HORIZONTAL);
	}

	/**
	 * The tint at the given opacity (0 to 1) as a backdrop.
	 */
	public static void applyBlurredBackground(ImageRequests loader, View view, int width, int height, int tint, float opacity, boolean shadowEnabled) {
		int color = ColorUtils.withAlpha(tint, opacity * Color.alpha(tint) / 255f);
		applyBackground(loader, view, width, height, color, DEFAULT_SHADOW_RATIO, shadowEnabled);
	}

	/** A table cell's backdrop, at the cell's start as its image is (a Rows cell; a grid cell's image fills its width). */
	public static void applyBackground(ImageRequests loader, View view, int width, int height, int color, float shadowRatio, boolean shadowEnabled) {
		applyBackground(loader, view, width, height, color, shadowRatio, shadowEnabled, Gravity.START);
	}

	private static void applyBackground(ImageRequests loader, View view, int width, int height, int color, float shadowRatio, boolean shadowEnabled, int gravity) {
		if (view == null) {
			return;
		}
		if (loader != null && view instanceof ImageView) {
			loader.clear(view);
		}
		GradientDrawable fill = new GradientDrawable();
		fill.setColor(color);
		fill.setSize(width, height);
		// the backdrop lies behind the image, at the view's top, placed across as the image is; the rest of the view (text beside or below it) stays clear
		LayerDrawable background = new LayerDrawable(new Drawable[] { fill });
		background.setLayerSize(0, width, height);
		background.setLayerGravity(0, Gravity.TOP | gravity);
		if (shadowEnabled && shadowRatio > 0) {
			GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] { Color.TRANSPARENT, ColorUtils.withAlpha(Color.BLACK, SHADOW_ALPHA) });
			// the shadow covers the lower shadowRatio of the height
			int top = (int) (height * (1f - Math.min(1f, shadowRatio)));
			int layer = background.addLayer(shadow);
			background.setLayerInset(layer, 0, top, 0, 0);
			background.setLayerSize(layer, width, height - top);
			background.setLayerGravity(layer, Gravity.TOP | gravity);
		}
		view.setBackground(background);
	}

	/**
	 * Shows (VISIBLE) or hides (any other value) the view's background, keeping the view.
	 */
	public static void setBackgroundVisibility(View view, int visibility) {
		Drawable background = view != null ? view.getBackground() : null;
		if (background != null && !(background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == Color.TRANSPARENT)) {
			background.mutate().setAlpha(visibility == View.VISIBLE ? 255 : 0);
		}
	}

	public static void setVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Gives the view the size asked for (a cell's album art its square); the display options are
	 * the list's, which lay out every cell alike.
	 */
	public static void applySize(Object displayOptions, View view, int width, int height) {
		if (view == null) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
		}
		view.setLayoutParams(params);
	}
}
