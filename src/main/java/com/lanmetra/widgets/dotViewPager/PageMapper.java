package com.lanmetra.widgets.dotViewPager;

/**
 * Maps the pages a pager adapter shows to the real items behind them, so an indicator can draw one
 * dot per real item even when the adapter repeats its pages.
 */
public interface PageMapper {

    /**
     * The number of real items.
     */
    int getItemCount();

    /**
     * The real item index shown at the given pager position.
     */
    int getRealPosition(int position);
}
