package com.lanmetra.thechurchapp.handlers.detail;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ItemGroupList;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.List;

/**
 * Base of the detail handlers: texts, images and two groups of buttons (0 before and 1 after the
 * content), filled from a feed's XML or from JSON.
 */
public class DetailHandler extends NavigationHandler {

    protected HandlerFragment fragment = null;

    @Expose
    public String title;

    @Expose
    public String subtitle;

    @Expose
    public String description;

    @Expose
    public ImageSet images;

    /**
     * Button groups, indexed by ItemGroupList.GROUP_INDEX_PREBUTTONS and GROUP_INDEX_POSTBUTTONS.
     */
    @Expose
    public ItemGroupList buttons = new ItemGroupList();

    public DetailHandler() {
        super();
    }

    public void addButtonItem(int group, NavigationItem item) {
        if (buttons == null) {
            buttons = new ItemGroupList();
        }
        buttons.addItem(group, item);
    }

    /**
     * Returns null when the group has no buttons.
     */
    public List<NavigationItem> getButtons(int group) {
        return buttons != null ? buttons.getItems(group) : null;
    }

    public boolean hasButtons(int group) {
        return buttons != null && buttons.hasItems(group);
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }
}
