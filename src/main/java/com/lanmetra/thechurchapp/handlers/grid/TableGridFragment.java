/*
 * Shows a table handler's rows in a grid by installing a GridTableAdapter on its list view and
 * handling cell clicks itself. Theme colors and display options come from the handler when it is a
 * TableHandler, and otherwise from the application instance's theming. Banner and featured headers
 * fall back to an empty view, and a click opens the tapped row's own handler.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.image.ImageLoader;

/**
 * Table fragment that shows its rows in a grid.
 *
 * @see TableFragment
 */
public class TableGridFragment extends TableFragment implements View.OnClickListener {
    public TableGridFragment() {
    }

    @SuppressLint("ValidFragment")
    public TableGridFragment(NavigationHandler handler) {
        super(handler);
    }

    @Override
    public int getContentLayout() {
        return R.layout.table_grid;
    }

    @Override
    protected void applyTheme(DisplayOptions displayOptions) {
        // Ignores the passed options and uses the handler's own, or the app-wide theming options
        // when the handler is not a TableHandler.
        super.applyTheme(this.handler instanceof TableHandler ? ((TableHandler) this.handler).displayOptions : ApplicationInstance.getInstanceForTheming().displayOptions);
    }

    @Override
    public int getRowLayoutResId() {
        return R.layout.grid_item_container;
    }

    @Override
    public int getBackgroundColorResId() {
        return -1;
    }

    @Override
    public String getBackgroundColorString() {
        ColorPalette palette = configurePageTransformer();

        return (palette != null) ? palette.primary : null;
    }

    @Override
    public String getBlockAccentColor() {
        ColorPalette palette = configurePageTransformer();

        return (palette != null) ? palette.blockAccent : null;
    }

    @Override
    public String saveScrollPosition() {
        // Returns the palette's block color string, or null when there is no palette.
        ColorPalette palette = configurePageTransformer();

        return (palette != null) ? palette.block : null;
    }

    // Return null palette if we can't get it
    private ColorPalette configurePageTransformer() {
        // Uses the handler's palette when it is a TableHandler, otherwise the app-wide theme
        // palette.
        return this.handler instanceof TableHandler ? ((TableHandler) this.handler).getThemePalette() : ApplicationInstance.getThemePalette();
    }

    @Override
    protected void setupRowAdapter() {
        // This casts without a type check, so the handler must be a TableHandler; while it has no
        // rows, no adapter is set.
        TableHandler tableHandler = (TableHandler) handler;
        if (tableHandler.tableRows != null) {
            // The fragment itself is the click listener for every cell.
            setAdapter(new GridTableAdapter<>(getActivity(), getListView(), this, tableHandler.displayOptions, ImageLoader.with(this), tableHandler.tableRows));
        }
    }

    @Override
    protected View createBannerHeader() {
        View headerView = super.createBannerHeader();

        // Falls back to an empty view so a header is always returned.
        return headerView == null ? createDefaultHeader() : headerView;
    }

    @Override
    protected View createFeaturedHeader() {
        View headerView = super.createFeaturedHeader();

        return headerView == null ? createDefaultHeader() : headerView;
    }

    @Override
    protected View createDefaultHeader() {
        FragmentActivity activity = getActivity();

        return new View(activity);
    }

    @Override
    public void onClick(View view) {
        // Reads the clicked view's tag as a TableRow; a row with no handler shows an error toast
        // instead of navigating.
        if (isClickAllowed(view)) {
            TableRow tableRow = (TableRow) view.getTag();
            Context context = getActivity();

            if (tableRow.getHandler() != null) {
                NavigationHandler NavigationHandler = (NavigationHandler) tableRow.getHandler();
                NavigationHandler.navigate(context);
            }
            else {
                AppUtil.showToast(context, context.getString(com.lanmetra.thechurchapp.AppResources.R.string.error_handler_content));
            }
        }
    }
}
