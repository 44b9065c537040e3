package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ColorPaletteMapAdapter;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * How an app (the setup's "displayOptions") or a screen is shown: the bars and the named colour
 * palettes. Palettes are read by name: "theme" (screen background and text), "brand",
 * "brandableElements" (tinted controls such as the loading spinner), "topBar" and "bottomBar".
 */
public class DisplayOptions {

    public enum Style {
        Rows, Grid, Stacked
    }

    public static final String PALETTE_THEME = "theme";
    public static final String PALETTE_BRAND = "brand";
    public static final String PALETTE_BRANDABLE_ELEMENTS = "brandableElements";
    public static final String PALETTE_TOP_BAR = "topBar";
    public static final String PALETTE_BOTTOM_BAR = "bottomBar";

    @Expose
    public boolean showTopBar = true;
    @Expose
    public boolean showBottomBar = false;
    @Expose
    @SerializedName("colors")
    public ColorPaletteMap palettes = new ColorPaletteMap();

    public ColorPalette getPalette(String name) {
        return palettes != null ? palettes.get(name) : null;
    }

    /**
     * Names that shared the replaced palette (references such as "{{colors:brand}}") share the new
     * one.
     */
    public void setPalette(String name, ColorPalette palette) {
        if (palettes == null) {
            palettes = new ColorPaletteMap();
        }
        ColorPalette previous = palettes.get(name);
        if (previous != null) {
            for (Map.Entry<String, ColorPalette> entry : palettes.entrySet()) {
                if (entry.getValue() == previous) {
                    entry.setValue(palette);
                }
            }
        }
        palettes.put(name, palette);
    }

    public boolean isBrandPalette(ColorPalette palette) {
        return palette != null && palette == getPalette(PALETTE_BRAND);
    }

    /**
     * Gives a light default "theme" palette when the app sends none, and the palette for
     * brandable elements (the brand palette, else the theme).
     */
    public void ensureThemePalette() {
        if (getPalette(PALETTE_THEME) == null) {
            ColorPalette theme = new ColorPalette();
            theme.primary = "#FFFFFF";
            theme.primaryAccent = "#222222";
            theme.secondaryAccent = "#666666";
            theme.block = "#EEEEEE";
            theme.blockAccent = "#222222";
            setPalette(PALETTE_THEME, theme);
        }
        if (getPalette(PALETTE_BRANDABLE_ELEMENTS) == null) {
            ColorPalette brand = getPalette(PALETTE_BRAND);
            setPalette(PALETTE_BRANDABLE_ELEMENTS, brand != null ? brand : getPalette(PALETTE_THEME));
        }
    }

    /**
     * Bars without a palette of their own take the brand palette.
     */
    public void ensureBarPalettes() {
        ColorPalette brand = getPalette(PALETTE_BRAND);
        if (brand != null) {
            if (getPalette(PALETTE_TOP_BAR) == null) {
                setPalette(PALETTE_TOP_BAR, brand);
            }
            if (getPalette(PALETTE_BOTTOM_BAR) == null) {
                setPalette(PALETTE_BOTTOM_BAR, brand);
            }
        }
    }

    /**
     * Makes the options usable after parsing: a palette map always exists and every palette that
     * exists has its accents.
     */
    public void validate() {
        if (palettes == null) {
            palettes = new ColorPaletteMap();
        }
        for (ColorPalette palette : palettes.values()) {
            if (palette == null) {
                continue;
            }
            if (palette.primaryAccent == null) {
                palette.primaryAccent = "#222222";
            }
            if (palette.secondaryAccent == null) {
                palette.secondaryAccent = palette.primaryAccent;
            }
            if (palette.block == null) {
                palette.block = palette.primary;
            }
            if (palette.blockAccent == null) {
                palette.blockAccent = palette.primaryAccent;
            }
        }
    }

    /**
     * Fills this object in place from a JSON object; fields the JSON leaves out keep their values.
     */
    public void parseJson(String json) {
        final DisplayOptions self = this;
        new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(ColorPaletteMapAdapter.FACTORY)
                .registerTypeAdapter(getClass(), new InstanceCreator<DisplayOptions>() {
                    @Override
                    public DisplayOptions createInstance(Type type) {
                        return self;
                    }
                }).create().fromJson(json, getClass());
    }
}
