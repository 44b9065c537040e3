/*
 * Adds list-screen settings (cell style, width share and per-cell options) to DisplayOptions, and
 * through validate repairs values that parsing left null or non-positive, so later readers can
 * rely on them.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * Display options of a list screen: its cell style and the options of each cell.
 */
public class ListDisplayOptions extends DisplayOptions {

    @Expose
    public Style style = Style.Rows;
    /**
     * Share of the screen width the cells take.
     */
    @Expose
    public float contentWidthRatio = 1f;
    @Expose
    public ItemDisplayOptions itemOptions = new ItemDisplayOptions();
    public boolean isXMLFallbackEnabledForIndicatorAspectRatio = false;

    public ListDisplayOptions() {
    }

    public ListDisplayOptions(Style style) {
        this.style = style;
    }

    @Override
    public void validate() {
        super.validate();
        // Must run before the itemOptions checks below, which would otherwise throw on a null
        // itemOptions.
        if (itemOptions == null) {
            itemOptions = new ItemDisplayOptions();
        }
        if (style == null) {
            style = Style.Rows;
        }
        if (contentWidthRatio <= 0f) {
            contentWidthRatio = 1f;
        }
        // A zero or negative width takes the ItemDisplayOptions default: a parsed 0 becomes 160.
        if (itemOptions.maxWidth <= 0f) {
            itemOptions.maxWidth = new ItemDisplayOptions().maxWidth;
        }
        if (itemOptions.indicatorAspectRatio <= 0f) {
            itemOptions.indicatorAspectRatio = 1f;
        }
        if (itemOptions.textPosition == null) {
            itemOptions.textPosition = ItemDisplayOptions.TextPosition.Below;
        }
    }
}
