package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.view.View;

import com.lanmetra.util.image.ImageRequests;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ViewUtils;

import java.util.List;

/**
 * Rows of the side menu. The row at selectedCount is the current one: it is drawn selected and
 * its name takes the menu palette's primary accent; the others take its secondary accent.
 */
class MenuItemAdapter extends TableRowAdapter<TableRow> {

    public MenuItemAdapter(Context context, ImageRequests imageLoader, int layoutId, List<TableRow> rows) {
        super(context, imageLoader, layoutId, rows);
    }

    @Override
    protected void bindRow(int position, View view, TableRow item) {
        super.bindRow(position, view, item);
        boolean selected = position == selectedCount;
        view.setSelected(selected);
        ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
        ViewUtils.setTextColor(view, R.id.row_name, selected ? palette.primaryAccent : palette.secondaryAccent);
    }
}
