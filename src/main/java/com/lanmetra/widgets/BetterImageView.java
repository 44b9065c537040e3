package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

/**
 * An ImageView that can round its corners.
 */
public class BetterImageView extends ImageView {

	public BetterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Clips the image to a rounded rectangle; the radius is in dp.
	 */
	public void setCornerRadius(double radiusDp) {
		final float radius = (float) (radiusDp * getResources().getDisplayMetrics().density);
		setOutlineProvider(new ViewOutlineProvider() {
			@Override
			public void getOutline(View view, Outline outline) {
				outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
			}
		});
		setClipToOutline(radius > 0);
		invalidateOutline();
	}
}
