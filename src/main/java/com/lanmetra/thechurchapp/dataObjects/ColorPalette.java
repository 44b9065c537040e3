package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * One named set of colours (hex strings such as "#336699"): a background (primary) with the
 * colours drawn on it, and a block colour for cells and cards with its accent.
 */
public class ColorPalette {

    @Expose
    public String primary;
    @Expose
    public String primaryAccent;
    @Expose
    public String secondaryAccent;
    @Expose
    public String block;
    @Expose
    public String blockAccent;
}
