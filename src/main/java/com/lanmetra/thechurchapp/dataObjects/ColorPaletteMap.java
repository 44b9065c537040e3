package com.lanmetra.thechurchapp.dataObjects;

import java.util.HashMap;
import java.util.Map;

/**
 * Palettes by name ("theme", "brand", "brandableElements", "topBar", ...). A palette given in JSON
 * as a "{{colors:other}}" reference shares the palette named other; templateMapping keeps such
 * references by key, so they are written back as references.
 */
public class ColorPaletteMap extends HashMap<String, ColorPalette> {

    private final HashMap<String, String> templateMapping = new HashMap<String, String>();

    public Map<String, String> getTemplateMapping() {
        return templateMapping;
    }
}
