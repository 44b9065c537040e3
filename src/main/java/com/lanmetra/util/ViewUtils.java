package com.lanmetra.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * View helpers. Every method accepts a null view and then does nothing, so callers can pass
 * the result of findViewById for views a layout may lack.
 */
public class ViewUtils {

	private static final long FADE_DURATION = 200;

	//region Inflating
	/**
	 * Inflates the layout with the parent's layout parameters and adds it to the parent, if one
	 * is given. Returns the inflated view.
	 */
	public static View inflate(int layoutId, ViewGroup parent, Context context) {
		View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
		if (parent != null) {
			parent.addView(view);
		}
		return view;
	}

	/**
	 * Inflates the layout into the parent, for custom views that build themselves from a layout.
	 * Returns the parent (or the inflated view when there is none).
	 */
	public static View inflateLayout(int layoutId, ViewGroup parent, Context context) {
		return LayoutInflater.from(context).inflate(layoutId, parent, parent != null);
	}

	/**
	 * Plain inflation for the layout editor's previews.
	 */
	public static View inflatePreview(int layoutId, ViewGroup parent, Context context) {
		return inflateLayout(layoutId, parent, context);
	}
	//endregion

	//region Visibility
	/**
	 * VISIBLE or GONE.
	 */
	public static void setVisible(View view, boolean visible) {
		setVisibility(view, visible, View.GONE, false);
	}

	/**
	 * VISIBLE or GONE with a short fade.
	 */
	public static void setVisible(View view, boolean visible, Context context) {
		setVisibility(view, visible, View.GONE, true);
	}

	public static void setVisibleAnimated(View view, boolean visible, Context context) {
		setVisible(view, visible, context);
	}

	public static void setVisibilityAnimated(View view, boolean visible, Context context) {
		setVisible(view, visible, context);
	}

	public static void updateVisibility(View view, boolean visible, Context context) {
		setVisible(view, visible, context);
	}

	/**
	 * VISIBLE, or hiddenVisibility (INVISIBLE or GONE); the fade runs only when the visibility
	 * changes.
	 */
	public static void setVisibility(View view, boolean visible, int hiddenVisibility, boolean animated) {
		if (view == null) {
			return;
		}
		int visibility = visible ? View.VISIBLE : hiddenVisibility;
		if (view.getVisibility() == visibility) {
			return;
		}
		if (animated) {
			Animation fade = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
			fade.setDuration(FADE_DURATION);
			view.startAnimation(fade);
		}
		view.setVisibility(visibility);
	}

	public static void setAlpha(View view, float alpha) {
		if (view != null) {
			view.setAlpha(alpha);
		}
	}

	public static void setFitsSystemWindows(View view, boolean fits) {
		if (view != null) {
			view.setFitsSystemWindows(fits);
		}
	}
	//endregion

	//region Text
	/**
	 * Sets the text of the parent's child TextView; with hideWhenEmpty, an empty text hides it
	 * (GONE) and a text shows it.
	 */
	public static void setText(View parent, int viewId, CharSequence text, boolean hideWhenEmpty) {
		if (parent != null) {
			View view = parent.findViewById(viewId);
			if (view instanceof TextView) {
				setTextAndVisibility((TextView) view, text, hideWhenEmpty);
			}
		}
	}

	public static void setChildText(View parent, int viewId, CharSequence text, boolean hideWhenEmpty) {
		setText(parent, viewId, text, hideWhenEmpty);
	}

	/**
	 * The text is HTML.
	 */
	public static void setChildFormattedText(View parent, int viewId, String html, boolean hideWhenEmpty) {
		setText(parent, viewId, html != null ? Html.fromHtml(html) : null, hideWhenEmpty);
	}

	public static void setTextAndVisibility(TextView view, CharSequence text, boolean hideWhenEmpty) {
		if (view == null) {
			return;
		}
		view.setText(text);
		if (hideWhenEmpty) {
			setVisible(view, text != null && text.length() > 0);
		}
	}

	public static void setTextAndVisible(TextView view, CharSequence text, boolean hideWhenEmpty) {
		setTextAndVisibility(view, text, hideWhenEmpty);
	}

	/**
	 * A colour that can't be parsed leaves the text colour unchanged.
	 */
	public static void setTextColor(TextView view, String colorHex) {
		int color = ColorUtils.parseColor(colorHex);
		if (view != null && color != 0) {
			view.setTextColor(color);
		}
	}

	public static void setTextColor(View parent, int viewId, String colorHex) {
		if (parent != null) {
			View view = parent.findViewById(viewId);
			if (view instanceof TextView) {
				setTextColor((TextView) view, colorHex);
			}
		}
	}

	public static void setChildTextColor(View parent, int viewId, String colorHex) {
		setTextColor(parent, viewId, colorHex);
	}

	public static void setColor(View parent, int viewId, String colorHex) {
		setTextColor(parent, viewId, colorHex);
	}

	/**
	 * Size in pixels.
	 */
	public static void setTextSize(View parent, int viewId, float px) {
		if (parent != null) {
			View view = parent.findViewById(viewId);
			if (view instanceof TextView) {
				((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
			}
		}
	}

	public static void applyStyle(View view, int styleId) {
		if (view instanceof TextView) {
			TextViewCompat.setTextAppearance((TextView) view, styleId);
		}
	}
	//endregion

	//region Tints
	/**
	 * Tints an image's content, or another view's background.
	 */
	public static void setTint(View view, int color) {
		if (view instanceof ImageView) {
			ImageViewCompat.setImageTintList((ImageView) view, ColorStateList.valueOf(color));
		} else {
			setBackgroundTint(view, color);
		}
	}

	public static void setBackgroundTint(View view, int color) {
		if (view != null) {
			ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
		}
	}

	/**
	 * Tints the background drawable; a colour that can't be parsed leaves it as it is.
	 */
	public static void tintBackground(View view, String colorHex) {
		int color = ColorUtils.parseColor(colorHex);
		if (view != null && color != 0) {
			Drawable background = view.getBackground();
			if (background != null) {
				background.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			} else {
				view.setBackgroundColor(color);
			}
		}
	}

	/**
	 * Tints a progress spinner, or an image.
	 */
	public static void tint(View view, String colorHex) {
		int color = ColorUtils.parseColor(colorHex);
		if (color == 0) {
			return;
		}
		if (view instanceof ProgressBar) {
			((ProgressBar) view).setIndeterminateTintList(ColorStateList.valueOf(color));
		} else {
			setTint(view, color);
		}
	}

	public static void tintSeekBar(SeekBar seekBar, int color) {
		if (seekBar != null) {
			ColorStateList tint = ColorStateList.valueOf(color);
			seekBar.setProgressTintList(tint);
			seekBar.setThumbTintList(tint);
		}
	}

	public static void setButtonTint(CompoundButton button, ColorStateList tint) {
		if (button != null) {
			CompoundButtonCompat.setButtonTintList(button, tint);
		}
	}

	public static void setButtonColor(Button button, int color) {
		setBackgroundTint(button, color);
	}

	/**
	 * Sets the side margins of the binding's root view to the given fraction (a float dimen
	 * resource, e.g. 0.05) of the screen's shorter side.
	 */
	public static void applyMarginPercent(Object binding, int dimenId) {
		View root = null;
		try {
			root = binding != null ? (View) binding.getClass().getMethod("getRoot").invoke(binding) : null;
		} catch (ReflectiveOperationException e) {
			Logger.debug("ViewUtils", "No root view: " + e);
		}
		if (root != null && root.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			TypedValue value = new TypedValue();
			root.getResources().getValue(dimenId, value, true);
			float percent = value.type == TypedValue.TYPE_FLOAT ? value.getFloat() : value.getFraction(1f, 1f);
			int margin = (int) (percent * ScreenUtils.getScreenDimension());
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
			params.leftMargin = margin;
			params.rightMargin = margin;
			root.setLayoutParams(params);
		}
	}
	//endregion

	//region Sizes
	public static int dpToPx(double dp) {
		return (int) Math.round(dp * ScreenUtils.getDisplayMetrics().density);
	}

	/**
	 * A pixel size scaled with the user's font size setting, for spacing around text.
	 */
	public static float scalePixels(int px) {
		DisplayMetrics metrics = ScreenUtils.getDisplayMetrics();
		return metrics.density > 0 ? px * (metrics.scaledDensity / metrics.density) : px;
	}

	/**
	 * A dimension resource in pixels.
	 */
	public static float getDimension(Context context, int dimenId) {
		return context.getResources().getDimension(dimenId);
	}

	/**
	 * A dimension resource in sp, the unit TextView.setTextSize(float) takes.
	 */
	public static float getDimensionSize(Context context, int dimenId) {
		Resources res = context.getResources();
		return res.getDimension(dimenId) / res.getDisplayMetrics().scaledDensity;
	}

	public static float getScaledTextSize(Context context, int dimenId) {
		return getDimensionSize(context, dimenId);
	}

	/**
	 * 0 when the system names no status bar height.
	 */
	public static int getStatusBarHeight() {
		Resources res = Resources.getSystem();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
	//endregion
}
