package com.lanmetra.widgets.dotViewPager;

/**
 * A pager adapter whose pager positions map onto a smaller set of real pages.
 */
public interface PageMapper {

    /**
     * The number of real pages.
     */
    int getItemCount();

    /**
     * The real page shown at a pager position.
     */
    int getRealPosition(int position);
}
