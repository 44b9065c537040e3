package com.lanmetra.thechurchapp.dataObjects;

import android.databinding.ObservableArrayList;

import com.google.gson.annotations.Expose;

/**
 * The header of a screen: its title, tint and the items shown above its content (a banner, the
 * pages of a featured carousel or an icon).
 */
public class Header {

    public enum HeaderStyle {
        NONE, BANNER, FEATURED, ICON
    }

    @Expose
    public String title;
    @Expose
    public String tintColorHex;
    @Expose
    public HeaderStyle style = HeaderStyle.NONE;
    @Expose
    public ObservableArrayList<HeaderItem> items = new ObservableArrayList<HeaderItem>();

    public HeaderStyle getStyle() {
        return style != null ? style : HeaderStyle.NONE;
    }

    public void setStyle(HeaderStyle style) {
        this.style = style;
    }

    /**
     * A position past the end appends, so a second featured item without a first one is kept.
     */
    public void addItem(HeaderItem item, int position) {
        if (items == null) {
            items = new ObservableArrayList<HeaderItem>();
        }
        items.add(Math.max(0, Math.min(position, items.size())), item);
    }

    public HeaderItem getItem(int index) {
        return items != null && index >= 0 && index < items.size() ? items.get(index) : null;
    }
}
