/*
 * Draws one dot per real page of the attached ViewPager, centred in the view, and redraws when a
 * page is selected. setViewPager moves its page-change listener from the old pager to the new one,
 * so only one pager feeds currentPage. When the adapter is a PageMapper, the dot count comes from
 * its getItemCount rather than the adapter's count, and pager positions are folded onto real
 * pages.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.lanmetra.widgets.dotViewPager.PageMapper;

/**
 * A row of dots under a pager, one per real page, the current page's dot opaque.
 */
public class DotIndicator extends View implements ViewPager.OnPageChangeListener {

	private static final float DOT_RADIUS_DP = 3f;
	private static final float DOT_SPACING_DP = 12f;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager viewPager;
	private int currentPage;

	public DotIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = pager;
		if (pager != null) {
			pager.addOnPageChangeListener(this);
			// The current item is read here because onPageSelected fires only on later changes.
			currentPage = getRealPosition(pager.getCurrentItem());
		}
		invalidate();
	}

	private int getPageCount() {
		PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
		if (adapter instanceof PageMapper) {
			return ((PageMapper) adapter).getItemCount();
		}
		return adapter != null ? adapter.getCount() : 0;
	}

	private int getRealPosition(int position) {
		PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
		// With no real pages the position is returned unmapped rather than handed to the mapper.
		if (adapter instanceof PageMapper && getPageCount() > 0) {
			return ((PageMapper) adapter).getRealPosition(position);
		}
		return position;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count <= 0) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float radius = DOT_RADIUS_DP * density;
		float spacing = DOT_SPACING_DP * density;
		// Centres the row on the view. For example, 3 dots at 12 dp spacing and density 2 are 24
		// px apart and span 48 px between the outer centres, so in a view 200 px wide the first
		// dot sits at x = (200 - 48) / 2 = 76.
		float startX = (getWidth() - (count - 1) * spacing) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			// The current dot is opaque white and the rest are white at alpha 0x80.
			paint.setColor(i == currentPage ? 0xFFFFFFFF : 0x80FFFFFF);
			canvas.drawCircle(startX + i * spacing, y, radius, paint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = getRealPosition(position);
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
