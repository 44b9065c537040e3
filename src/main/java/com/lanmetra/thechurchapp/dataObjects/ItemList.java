/*
 * Wraps a lazily created observable list of items with null-tolerant access.
 */
package com.lanmetra.thechurchapp.dataObjects;

import android.databinding.ObservableArrayList;

import com.google.gson.annotations.Expose;

public class ItemList<T> {

    //region Fields
    @Expose
    public ObservableArrayList<T> items = null;
    //endregion

    public T getItem(int itemIndex) {
        // Returns null when the list was never created or the index is past its end.
        return (items != null && items.size() > itemIndex)
                ? items.get(itemIndex)
                : null;
    }

    public void init() {
        if (items == null) {
            items = new ObservableArrayList<>();
        }
    }

}
