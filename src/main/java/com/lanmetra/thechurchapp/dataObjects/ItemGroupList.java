/*
 * Keeps navigation items in two ordered groups, one before the buttons and one after, addressed by
 * index 0 or 1. addItem creates both groups on first use. getItems finds a group by its own
 * position or, when that is unset, by its index in the list.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.databinding.ObservableArrayList;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;

import java.util.ArrayList;
import java.util.List;

public class ItemGroupList extends ArrayList<ItemGroupList.ItemGroup> {

    public static final int GROUP_INDEX_PREBUTTONS = 0;
    public static final int GROUP_INDEX_POSTBUTTONS = 1;
    public static final int GROUP_INDEX_MAX = 2;

    public void addItem(int groupIndex, int position, NavigationItem item) {
        // Indexes outside 0..1 are ignored. Position -1 appends, and a position past the group's
        // size throws from the list's add.
        if (groupIndex >= 0 && groupIndex < GROUP_INDEX_MAX) {
            while (size() < GROUP_INDEX_MAX) {
                ItemGroup newGroup = new ItemGroup();
                newGroup.init();
                add(newGroup);
            }

            ItemGroup group = get(groupIndex);
            if (position < 0) {
                position = group.items.size();
            }

            group.items.add(position, item);
        }
    }

    public void addItem(int groupIndex, NavigationItem item) {
        addItem(groupIndex, -1, item);
    }

    public List<NavigationItem> getItems(int buttonPosition) {
        ObservableArrayList<NavigationItem> items = null;
        for (int i = 0; i < size(); i++) {
            ItemGroup group = get(i);
            // A group with an explicit position matches only that value; a group left at -1
            // matches when its list index equals buttonPosition. Returns null when no group
            // matches.
            if (group.position == buttonPosition ||
                (group.position < 0 && i == buttonPosition)) {
                items = group.items;
                break;
            }
        }

        return items;
    }

    public boolean hasItems() {
        boolean hasItems = false;

        for (int i = 0; i < size(); i++) {
            ItemGroup group = get(i);
            // Groups whose item list is null count as empty.
            if (group.items != null && !group.items.isEmpty()) {
                hasItems = true;
                break;
            }
        }

        return hasItems;
    }

    public boolean hasItems(int groupIndex) {
        return (groupIndex >= 0) &&
               (groupIndex < GROUP_INDEX_MAX) &&
               (size() > groupIndex) &&
               (!get(groupIndex).items.isEmpty());
    }

    /**
     * A position of -1 makes getItems locate the group by its index.
     */
    class ItemGroup extends ItemList<NavigationItem> {
        @Expose
        public int position = -1;
    }

}
