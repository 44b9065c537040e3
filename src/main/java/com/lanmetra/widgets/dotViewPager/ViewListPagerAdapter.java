package com.lanmetra.widgets.dotViewPager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The canonical adapter for handling any View-as-Page solution. Use this class or inherit from this class to
 * explicitly define and add Views for use in your ViewPager.
 */
public class ViewListPagerAdapter extends PagerAdapter implements PageMapper {

    /**
     * List order is page order, and getRealPosition returns positions unchanged because there is
     * no wrapping here.
     */
    private ArrayList<View> views = new ArrayList<>();

    @Override
    public int getItemCount() {
        return getCount();
    }

    @Override
    public int getRealPosition(int position) {
        return position;
    }

    /**
     * The index must lie between 0 and the current size. The notify makes the pager re-read the
     * count.
     */
    public void addPage(View view, int index) {
        views.add(index, view);
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView(views.get(position));
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        final View view = views.get(position);

        // Check if this view already belongs to another parent
        final ViewGroup parent = (ViewGroup) view.getParent();

        // A View can have only one parent, and addView throws IllegalStateException if the view is
        // still attached elsewhere.
        if (parent != null) {
            parent.removeView(view);
        }

        collection.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // Each page object is the View itself, so identity comparison is enough.
        return arg0 == arg1;
    }
}
