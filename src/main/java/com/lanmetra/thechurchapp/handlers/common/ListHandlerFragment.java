/*
 * List-based fragment that finds the list view in its content layout, makes itself the list's item
 * click listener and keeps the scroll position as a fraction of the row count. onPause saves the
 * fraction and restoreScrollPosition reapplies it after layout, so the position stays close even
 * if the number of rows has changed.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.ColorUtils;

public abstract class ListHandlerFragment extends HandlerFragment implements AdapterView.OnItemClickListener {
    protected ListView listView;
    /**
     * First visible row divided by row count, from 0.0 up to below 1.0; written in onPause.
     */
    protected float scrollFraction = 0.0f;

    public ListHandlerFragment() {
    }

    public ListHandlerFragment(final NavigationHandler handler) {
        super(handler);
    }

    private void saveScrollPosition() {
        if (listView != null && listView.getAdapter() != null) {
            int count = listView.getAdapter().getCount();
            // An empty adapter keeps the previous fraction instead of dividing by zero. Example:
            // first visible row 25 of 100 rows gives 0.25.
            if (count > 0) {
                scrollFraction = (float) listView.getFirstVisiblePosition() / count;
            }
        }

    }

    @Override
    public int getContentLayout() {
        return R.layout.table_plain;
    }

    public void setAdapter(final ListAdapter adapter) {
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public int getRowLayoutResId() {
        return R.layout.table_row_plain;
    }

    /**
     * Maps a position marked by the user to the position in the display
     * adapter. Returns the position unchanged by default.
     *
     * @param position
     * @return the adapter position
     */
    protected int adjustPosition(final int position) {
        return position;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Defers the scroll to a pre-draw pass; the listener stays registered until a pass finds the
     * list laid out, then removes itself.
     */
    protected void restoreScrollPosition() {
        if (listView != null && listView.getAdapter() != null) {
            listView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Once width is available, we know the layout is ready
                    // for determining scroll positions
                    if (listView.getWidth() > 0) {
                        // Example: fraction 0.25 with 40 rows selects row 10; the cast truncates
                        // toward zero.
                        listView.setSelection((int) (scrollFraction * listView.getAdapter().getCount()));
                        listView.clearFocus();
                        if (listView.getViewTreeObserver().isAlive()) {
                            listView.getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                    }
                    // Returning true lets the current draw go ahead.
                    return true;
                }
            });

        }
    }

    public void resetScrollPosition() {
        // Zero makes the next laid-out draw scroll back to the first row.
        scrollFraction = 0.0f;
        restoreScrollPosition();
    }

    public void applyBackground() {
        // A resource id of -1 means none and falls back to a parsed color string; with neither,
        // the background is left unchanged.
        if (getBackgroundColorResId() != -1) {
            setRootBackgroundResource(getBackgroundColorResId());
        } else if (getBackgroundColorString() != null) {
            setRootBackgroundColor(ColorUtils.parseColor(getBackgroundColorString()));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        applyBackground();

        // Searched from the root, which holds the animator and its content page; layouts without
        // this id leave listView null, and the methods here then do nothing.
        listView = (ListView) view.findViewById(android.R.id.list);
        if (listView != null) {
            listView.setOnItemClickListener(this);
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so a later restoreScrollPosition can return to the same place.
        saveScrollPosition();
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.plain_background;
    }

}
