package com.lanmetra.widgets.dotViewPager;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * The core infinite loop logic for the ViewPager class.
 */
public class InfinitePagerAdapter extends ViewListPagerAdapter implements PageMapper {
    /**
     * All paging calls go to this wrapped adapter. The inherited view list stays empty and is not
     * used for pages.
     */
    private android.support.v4.view.PagerAdapter adapter;

    /**
     * Wraps a (real) PagerAdapter object with infinite paging logic.
     */
    public InfinitePagerAdapter(android.support.v4.view.PagerAdapter pagerAdapter) {
        // store the reference to the adapter
        this.adapter = pagerAdapter;
    }

    @Override
    public int getItemCount() {
        return getPageCount();
    }

    @Override
    public int getRealPosition(int position) {
        // Example: virtual position 12 with 5 real pages maps to 2. An empty wrapped adapter makes
        // the modulo throw ArithmeticException.
        return position % getPageCount();
    }

    /**
     * Gets the number of pages using the 'real', underlying, adapter.
     * 
     * @return The number of pages defined by the stored adapter, not the artificially inflated amount.
     */
    public int getPageCount() {
        // This is the real count; getCount() below returns the inflated one.
        return adapter.getCount();
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // do nothing, let the ViewPager handle this
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }

    @Override
    public int getCount() {
        // 'fake' an infinite adapter if the underlying adapter has pages
        // otherwise return zero
        return (getPageCount() == 0 ? 0 : Integer.MAX_VALUE);
    }

    @Override
    public int getItemPosition(Object object) {
        return adapter.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // map the page we want to see using modulus page count
        int realPosition = (position % getPageCount());
        // Same modulo mapping as instantiateItem; page count must be above zero.
        return adapter.getPageTitle(realPosition);
    }

    @Override
    public float getPageWidth(int position) {
        return adapter.getPageWidth(position);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Should never lead to index-out-of-range
        // as long as we never return 'real' zero size
        // Map using modulus page count
        int realPosition = (position % getPageCount());

        // Example: virtual position 503 with 5 pages instantiates real page 3. Many virtual
        // positions share one real page.
        return adapter.instantiateItem(collection, realPosition);
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return adapter.isViewFromObject(arg0, arg1);
    }

    @Override
    public void notifyDataSetChanged() {
        // Change notifications fire from the wrapped adapter, which is where observers are
        // registered below.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Registering on the wrapped adapter lets its own notifyDataSetChanged reach the
        // ViewPager.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void restoreState(Parcelable bundle, ClassLoader classLoader) {
        adapter.restoreState(bundle, classLoader);
    }

    @Override
    public Parcelable saveState() {
        return adapter.saveState();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        adapter.setPrimaryItem(container, position, object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }
}
