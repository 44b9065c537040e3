package com.lanmetra.widgets.appMenu;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;

import java.util.ArrayList;

/**
 * Feed handler for the side menu's rows and header. Its feed is a cached file of the app's
 * LocalCache, read synchronously by loadData(), so the rows are set when loadData() returns. The
 * kebab menu uses the same handler with the cache key "kebab_menu".
 */
public class AppMenuHandler extends NavigationHandler {

    /**
     * The menu rows, from the feed's "items"; null until a feed was parsed.
     */
    @Expose
    @SerializedName("items")
    public ArrayList<TableRow> rows = null;

    public AppMenuHandler() {
        feedCacheKey = "side_menu";
    }
}
