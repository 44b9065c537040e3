package com.lanmetra.widgets.dotViewPager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Presents an InfinitePagerAdapter's huge virtual item range as its real pages. Positions are set
 * with an offset and read back modulo the real page count.
 */
public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int getOffsetAmount() {
        // start the first page of the 'real' views at an offset into the
        // artificially inflated count so that it's possible to scroll
        // backwards (and forwards)
        if (getAdapter().getCount() == 0 || getAdapter() instanceof InfinitePagerAdapter == false) {
            return 0;
        }
        // Example: 5 real pages gives offset 500, and 500 % 5 = 0 is real page 0. That leaves 500
        // virtual pages to scroll backwards.
        return ((InfinitePagerAdapter) getAdapter()).getPageCount() * 100;
    }

    @Override
    public int getCurrentItem() {
        // normalize the index so that the big-number index walks around the actual pages
        return (getAdapter().getCount() == 0 ? super.getCurrentItem()
                : (getAdapter() instanceof InfinitePagerAdapter) ? super.getCurrentItem()
                        % ((InfinitePagerAdapter) getAdapter()).getPageCount() : super.getCurrentItem());
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Resetting to page 0 moves a wrapped pager to the offset, not virtual item 0, where it
        // could not scroll backwards.
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int position) {
        setCurrentItem(position, false);
    }

    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        // always offset the index by our 'faked' offset amount
        if (getAdapter().getCount() == 0) {
            super.setCurrentItem(position, smoothScroll);
        } else {
            // For an InfinitePagerAdapter, getCount() is Integer.MAX_VALUE, so this modulo leaves
            // ordinary positions as they are.
            super.setCurrentItem(getOffsetAmount() + (position % getAdapter().getCount()), smoothScroll);
        }
    }
}
