package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

/**
 * A row that opens another screen: its navigation item holds the handler.
 */
public class HandlerField extends Field {
    private NavigationItem navigationItem;

    public NavigationItem getNavigationItem() {
        return navigationItem;
    }

    public void setNavigationItem(NavigationItem navigationItem) {
        this.navigationItem = navigationItem;
    }
}
