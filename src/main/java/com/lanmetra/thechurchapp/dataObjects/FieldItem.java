package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

/**
 * A named field of a feed item shown as a button: its name is the label, its value the subtitle,
 * and its handler (if any) acts on a tap.
 */
public class FieldItem extends NavigationItem {

    public FieldItem(String name, String value, NavigationHandler handler) {
        super();
        // a field without a handler keeps no action
        if (handler != null) {
            setNavigationHandler(handler);
        }
        this.title = name;
        this.subtitle = value;
    }
}
