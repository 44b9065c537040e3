/*
 * ArrayAdapter that can show a list of ContentGroup objects as flat rows, each group becoming one
 * header row followed by one row per group item. The constructor records where each group's header
 * falls in sectionStarts, along with the total row count. findSectionIndex binary-searches those
 * starts to map a row back to its group, and getView and getRowItem turn the offset past the
 * header into an item index. Subclasses switch this on through isSectioned and fill rows through
 * the three bind hooks.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.lanmetra.thechurchapp.api.ContentGroup;
import com.lanmetra.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter<T> extends ArrayAdapter<T> {

    protected int layoutResource;

    private int totalCount;
    private ArrayList<Integer> sectionStarts;
    public SectionedAdapter(final Context context, final int layoutResource, final List<T> list) {
        super(context, layoutResource, list);
        this.layoutResource = layoutResource;
        // Sectioning needs both the subclass flag and a first element that is a ContentGroup;
        // otherwise each list element is one row.
        if (isSectioned() && hasSectionItems()) {
            buildSectionIndex();
        } else {
            totalCount = super.getCount();
        }
    }

    private void buildSectionIndex() {
        sectionStarts = new ArrayList<Integer>();
        // Example: groups of 2, 0 and 3 items give starts 0, 3 and 4 and a total of 8 rows.
        totalCount = 0;
        for (int i = 0; i < super.getCount(); i++) {
            ContentGroup cg = (ContentGroup) getItem(i);
            sectionStarts.add(totalCount);
            totalCount += cg.getItems().size();
            totalCount++;// account for header
        }
    }

    protected void bindHeader(final int position, final View rowView, final T item) {
    }

    protected void bindPlainItem(final int position, final View rowView, final T item) {
    }

    protected void bindSubItem(final int position, final View rowView, final Object item) {
    }

    protected int findSectionIndex(final int position) {
        // binary search for the last section starting at or before position
        int low = 0;
        int high = sectionStarts.size() - 1;
        while (high >= low) {
            final int middle = (low + high) / 2;
            final int num = sectionStarts.get(middle);
            if (num == position) {
                high = middle;
                break;
            } else if (num < position) {
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        // Example with starts 0, 3, 4: position 5 leaves high at 2, position 2 leaves high at 0,
        // and position 3 matches middle 1 exactly and returns 1.
        return high;
    }

    @Override
    public int getCount() {
        // The total is computed once in the constructor, so the count follows the list as it was
        // then.
        return totalCount;
    }

    /**
     * Returns null for header rows and whenever sectioning is off. Example: with starts 0, 3, 4,
     * position 5 is item 0 of group 2.
     */
    public Object getRowItem(final int position) {
        Object ret = null;
        if (isSectioned()) {
            int sectionIndex = findSectionIndex(position);
            int sectionStart = sectionStarts.get(sectionIndex);
            if (sectionStart != position) {
                ContentGroup cg = (ContentGroup) getItem(sectionIndex);
                ret = cg.getItems().get(position - sectionStart - 1);
            }
        }
        return ret;
    }

    @Override
    public View getView(final int position, View row, final ViewGroup parent) {

        // Headers and items share one layout and the same recycled views, so each bind hook has to
        // set every part of the row it uses.
        if (row == null) {
            row = ViewUtils.inflate(layoutResource, null, getContext());
        }

        if (isSectioned()) {
            final int sectionIndex = findSectionIndex(position);
            final int sectionStart = sectionStarts.get(sectionIndex);
            final boolean isHeader = sectionStart == position;
            T item = getItem(sectionIndex);

            if (isHeader) {
                bindHeader(position, row, item);
            } else {
                // Subtracts the header row: with starts 0, 3, 4, position 2 is item 1 of group 0.
                int itemIndex = position - sectionStart - 1;
                ContentGroup cg = (ContentGroup) item;
                Object rowItem = cg.getItems().get(itemIndex);
                bindSubItem(position, row, rowItem);
            }
        } else {
            bindPlainItem(position, row, getItem(position));
        }

        return row;
    }

    private boolean hasSectionItems() {
        return super.getCount() > 0 && getItem(0) instanceof ContentGroup;
    }

    public boolean isSectioned() {
        return false;
    }
}
