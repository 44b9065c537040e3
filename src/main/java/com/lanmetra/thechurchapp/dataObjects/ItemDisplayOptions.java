package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

/**
 * How one cell of a list or grid is drawn.
 */
public class ItemDisplayOptions {

    public enum TextPosition {
        Below, Overlay, None
    }

    @Expose
    public TextPosition textPosition = TextPosition.Below;
    @Expose
    public boolean indicatorShadowEnabled = true;
    /**
     * Widest a cell may be, in dp; the column count follows from it.
     */
    @Expose
    public float maxWidth = 160f;
    /**
     * Width over height of a cell's image.
     */
    @Expose
    public float indicatorAspectRatio = 1f;
}
