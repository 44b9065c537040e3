/*
 * Lays out a list of items as rows of fixed-width cells inside an AbsListView, in the Grid,
 * Stacked or Rows style set by ListDisplayOptions. Once the list view first has a width, a
 * pre-draw listener records its usable width, and computeLayout derives the column count, gutter,
 * cell width and overlay text sizes. Until then columnCount is 0 and the adapter reports no rows.
 * getView turns each list row into a horizontal container of columnCount cells, with list row 0
 * kept as a top spacer, and binds each cell through bindRow. Cell and thumbnail sizes are
 * recomputed from the shared fields on every call, so they follow the last computeLayout.
 */
package com.lanmetra.thechurchapp.handlers.grid;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.AnimatedAdapter;
import com.lanmetra.thechurchapp.handlers.common.RowDisplayMode;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageRequests;

import java.util.List;

public class GridTableAdapter<T> extends AnimatedAdapter<T> {
    /**
     * Pixel width of one cell, set by computeLayout; in Grid and Stacked styles it is also the
     * thumbnail width.
     */
    private int cellWidth;
    /**
     * Cells per list row; stays 0 until the list view has a width, which makes getCount return 0.
     */
    private int columnCount;
    protected ListDisplayOptions displayOptions;
    /**
     * Overlay text sizes in pixels, set only when text is overlaid on the indicator.
     */
    private float overlayTitleSize;
    private float overlaySubtitleSize;
    /**
     * Pixel spacing between cells, doubled at the start of a row and above the first row; 0 when
     * the computed margin is too small.
     */
    private int gutter;
    /**
     * List view width minus its horizontal padding.
     */
    private int availableWidth;

    public GridTableAdapter(Context context, final AbsListView abs, View.OnClickListener clickListener, ListDisplayOptions displayOptions, ImageRequests imageLoader, List<T> objects) {
        super(context, abs, clickListener, imageLoader, R.layout.grid_item_container, objects);

        this.displayOptions = displayOptions;

        // Layout needs the list's real width, which is 0 before measuring, so the listener runs
        // before each draw until the width is positive, then recomputes, refreshes the rows and
        // removes itself.
        abs.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (abs.getWidth() > 0) {
                    availableWidth = abs.getWidth() - abs.getPaddingLeft() - abs.getPaddingRight();
                    computeLayout();
                    notifyDataSetChanged();

                    // ViewTreeObserver throws when used after it is no longer alive, so removal is
                    // guarded.
                    if (abs.getViewTreeObserver().isAlive()) {
                        abs.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                }

                // Returning true lets the current draw go ahead.
                return true;
            }
        });
    }

    /**
     * Full-width Grid or Stacked cells reach the screen edges, so their indicator card gets square
     * corners; other styles use the dimension radius. Does nothing if the indicator is not a
     * CardView.
     */
    private void applyIndicatorCornerRadius(View cellView) {
        View indicatorView = cellView.findViewById(R.id.row_indicator);

        if (indicatorView != null && indicatorView instanceof CardView) {
            float radius = getDimensionPixelSize(R.dimen.list_cell_indicator_corner_radius);

            if (displayOptions.contentWidthRatio >= 1f && (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked)) {
                radius = 0f;
            }

            ((CardView) indicatorView).setRadius(radius);
        }
    }

    /**
     * The shadow is dropped when item options disable it, and in Rows style for the POSITION and
     * DATE display modes.
     */
    private void applyIndicatorElevation(View cellView, RowDisplayMode displayMode) {
        View indicatorView = cellView.findViewById(R.id.row_indicator);

        if (indicatorView != null && indicatorView instanceof CardView) {
            float elevation = getDimensionPixelSize(R.dimen.list_cell_indicator_elevation);

            if (!displayOptions.itemOptions.indicatorShadowEnabled || (displayOptions.style == DisplayOptions.Style.Rows && (displayMode == RowDisplayMode.POSITION || displayMode == RowDisplayMode.DATE))) {
                elevation = 0f;
            }

            ((CardView) indicatorView).setCardElevation(elevation);
        }
    }

    /**
     * Colors the name, alternative and date or position texts from the theme palette; only
     * TableRow items are handled, so null and other items are left unchanged. In Grid and Stacked
     * styles it also sets text margins and chooses between text below the indicator and text
     * overlaid on it.
     */
    private void bindRowColors(View view, T object) {
        TableRow row = (object instanceof TableRow) ? (TableRow) object : null;

        if (row != null) {
            ColorPalette colorPalette = displayOptions.getPalette("theme");

            ViewUtils.setColor(view, R.id.row_name, colorPalette.primaryAccent);
            ViewUtils.setColor(view, R.id.row_alt, colorPalette.secondaryAccent);

            String blockAccentColor = colorPalette.blockAccent;

            // Grid and Stacked use the secondary accent for block texts in place of the block
            // accent.
            if (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked) {
                blockAccentColor = colorPalette.secondaryAccent;
            }

            ViewUtils.setColor(view, R.id.row_dayOfMonth, blockAccentColor);
            ViewUtils.setColor(view, R.id.row_month, blockAccentColor);
            ViewUtils.setColor(view, R.id.row_position, blockAccentColor);

            if (displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked) {
                int[] textIds = new int[]{R.id.row_name, R.id.row_alt};

                for (int id : textIds) {
                    View v = view.findViewById(id);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                    int gridCellPadding;

                    // Full-width Stacked cells use their own side margin; every other Grid or
                    // Stacked case uses the grid margin.
                    if (displayOptions.style == DisplayOptions.Style.Stacked && displayOptions.contentWidthRatio >= 1f) {
                        gridCellPadding = getDimensionPixelSize(R.dimen.list_stacked_cell_text_below_margin);
                    } else {
                        gridCellPadding = getDimensionPixelSize(R.dimen.list_grid_cell_text_below_margin);
                    }

                    AppUtil.setStartMargin(layoutParams, gridCellPadding);
                    AppUtil.setEndMargin(layoutParams, gridCellPadding);
                    v.setLayoutParams(layoutParams);
                }

                boolean isOverlay = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay;
                boolean isBelow = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below;

                ViewUtils.setVisible(view.findViewById(R.id.row_name), isBelow);
                ViewUtils.setVisible(view.findViewById(R.id.row_alt), isBelow);

                // Overlay fields get null when text is not overlaid, and the tint check below
                // depends on these values.
                String name = isOverlay ? row.getName() : null;

                ViewUtils.setText(view, R.id.grid_indicator_name, name, true);

                String alt = isOverlay ? row.getAlternative() : null;

                ViewUtils.setText(view, R.id.grid_indicator_alt, alt, true);

                // These sizes come from computeTextSizes, which picks them by cell width.
                if (isOverlay) {
                    ViewUtils.setTextSize(view, R.id.grid_indicator_name, overlayTitleSize);
                    ViewUtils.setTextSize(view, R.id.grid_indicator_alt, overlaySubtitleSize);
                }

                // Show the indicator tint only when there is overlay text
                ViewUtils.setVisible(view.findViewById(R.id.indicator_tint), StringUtils2.isNotEmpty(name) || StringUtils2.isNotEmpty(alt));
            }
        }
    }

    /**
     * Colors the selection highlight with the theme's primary accent. On Lollipop and later, a
     * RippleDrawable background gets the accent as its ripple color, with the alpha taken from the
     * selection_background_tintable_color resource: a resource alpha of 64 gives 64/255, about
     * 0.25. Other backgrounds get a tint list that applies the accent when pressed but not
     * selected, or when selected.
     */
    private void applySelectionTint(View rowView) {
        View selectionIndicatorView = rowView.findViewById(R.id.selection_indicator);
        Drawable drawable = (selectionIndicatorView != null) ? selectionIndicatorView.getBackground() : null;

        if (drawable != null) {
            ColorPalette colorPalette = displayOptions.getPalette("theme");
            int tintColor = ColorUtils.parseColor(colorPalette.primaryAccent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && drawable instanceof RippleDrawable) {
                int srcColor = ContextCompat.getColor(TheChurchApp.getInstance(), R.color.selection_background_tintable_color);
                float alphaModifier = (float) Color.alpha(srcColor) / 255f;
                int color = ColorUtils.withAlpha(tintColor, alphaModifier);

                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_enabled}
                };

                int[] colors = new int[]{
                        color
                };

                ColorStateList csl = new ColorStateList(states, colors);

                ((RippleDrawable) drawable).setColor(csl);
            }
            else {
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_selected, android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_selected}
                };

                int color = tintColor;
                int[] colors = new int[]{color, color};
                ColorStateList csl = new ColorStateList(states, colors);

                ViewCompat.setBackgroundTintList(selectionIndicatorView, csl);
            }
        }
    }

    /**
     * Derives columns, gutter and cell width from availableWidth. With width 1000,
     * contentWidthRatio 0.8, maxWidth 400px and density 2: content 800, columns ceil(800/400)=2,
     * raw cell 400, margin (1000-800)/3=66 halved to 33, threshold 3*2=6, so gutter 33 and
     * cellWidth 400. At ratio 1 with three columns the margin is 0 and cellWidth becomes
     * ceil(333.3)=334.
     */
    private void computeLayout() {
        int totalContentWidth = (int) (availableWidth * displayOptions.contentWidthRatio);
        // Rounding up keeps each cell at or under maxWidth; 1000/400 gives 3 columns, not 2.
        int maxColumns = (int) Math.ceil((double) totalContentWidth / ViewUtils.dpToPx(displayOptions.itemOptions.maxWidth));
        columnCount = maxColumns;

        float unsafeCellWidth = (float) totalContentWidth / (float) maxColumns;
        // The cast applies to the leftover width, then integer division spreads it over
        // columnCount+1 gaps.
        int margin = (int) (availableWidth - (columnCount * unsafeCellWidth)) / (columnCount + 1);
        margin /= 2;
        // A margin smaller than columnCount+1 dp, in pixels, is treated as no gutter.
        final float minMarginThreshold = (columnCount + 1) * getContext().getResources().getDisplayMetrics().density;

        if (margin < minMarginThreshold) {
            margin = 0;
        }

        gutter = margin;

        // Without a gutter, round the cell width up so the cells fill the row
        if (gutter > 0) {
            cellWidth = (int) unsafeCellWidth;
        }
        else {
            cellWidth = (int) Math.ceil(unsafeCellWidth);
        }

        // When enabled, this overrides the indicator aspect ratio on itemOptions: 1.78 on tall
        // screens, otherwise 1. It writes into the options object passed to the constructor, so
        // every other holder of that object sees the change.
        if (displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio) {
            float defaultAspectRatio = 1f;
            boolean hasTallScreen = ScreenUtils.isTallScreen(availableWidth, ScreenUtils.getDisplayMetrics().heightPixels);

            displayOptions.itemOptions.indicatorAspectRatio = hasTallScreen ? 1.78f : defaultAspectRatio;
        }

        // Must come after cellWidth is set, because the text sizes depend on it.
        computeTextSizes();
    }

    /**
     * Only overlaid text needs sizes. Cell width is converted to dp and bucketed: 1000px at
     * density 2 gives 500, which selects the medium sizes, and 650 or more selects the large ones.
     */
    private void computeTextSizes() {
        if (displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Overlay) {
            float density = getContext().getResources().getDisplayMetrics().density;
            int pixelWidth = (int) (cellWidth / density);
            int titleSizeResId;
            int subtitleSizeResId;

            if (pixelWidth >= 650) {
                titleSizeResId = R.dimen.list_cell_text_overlay_title_size_large;
                subtitleSizeResId = R.dimen.list_cell_text_overlay_subtitle_size_large;
            }
            else if (pixelWidth >= 450) {
                titleSizeResId = R.dimen.list_cell_text_overlay_title_size_medium;
                subtitleSizeResId = R.dimen.list_cell_text_overlay_subtitle_size_medium;
            }
            else {
                titleSizeResId = R.dimen.list_cell_text_overlay_title_size;
                subtitleSizeResId = R.dimen.list_cell_text_overlay_subtitle_size;
            }

            overlayTitleSize = ViewUtils.getDimension(getContext(), titleSizeResId);
            overlaySubtitleSize = ViewUtils.getDimension(getContext(), subtitleSizeResId);
        }
    }

    /**
     * Builds a fresh cell from the style's item layout, not the container layout, and gives its
     * indicator, thumbnail and shadow the current thumbnail size.
     */
    protected View startAnimationAt(int position) {
        View view = ViewUtils.inflate(getItemLayoutId(), null, getContext());

        int height = getThumbnailHeight();
        int width = getThumbnailWidth();

        setChildSize(view, R.id.row_indicator, width, height);
        setChildSize(view, R.id.row_thumbnail, width, height);
        setChildSize(view, R.id.row_thumbnail_shadow, width, height);

        return view;
    }

    @Override
    protected void bindRow(int position, View cellView, T object) {
        // Empty trailing cells in the last row keep their space but hide their content.
        ViewUtils.setVisible(cellView.findViewById(R.id.row_container), object != null);
        super.bindRow(position, cellView, object);
        bindRowColors(cellView, object);
    }

    /**
     * Sets width and height on the child's current layout params; an id absent from the view is
     * ignored.
     */
    protected void setChildSize(View view, int id, int width, int height) {
        View child = view.findViewById(id);

        if (child != null) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.width = width;
            params.height = height;
        }
    }

    @Override
    protected boolean usesBackground(RowDisplayMode displayMode) {
        // Grid and Stacked cells always use a background, whatever the display mode.
        return super.usesBackground(displayMode) || displayOptions.style == DisplayOptions.Style.Grid || displayOptions.style == DisplayOptions.Style.Stacked;
    }

    @Override
    protected RowDisplayMode bindRowContent(int position, View cellView, T object) {
        // Elevation depends on the display mode the base class chose, so it is applied after the
        // content is bound.
        RowDisplayMode displayMode = super.bindRowContent(position, cellView, object);

        applyIndicatorElevation(cellView, displayMode);

        return displayMode;
    }

    @Override
    protected boolean isModeEnabled(RowDisplayMode displayMode) {
        // POSITION and DATE are off in Stacked style, NONE is allowed only in Rows, and every
        // other mode is on.
        switch (displayMode) {
            case POSITION:
            case DATE:
                return displayOptions.style != DisplayOptions.Style.Stacked;
            case NONE:
                return displayOptions.style == DisplayOptions.Style.Rows;
            default:
                return true;
        }
    }

    protected int getItemLayoutId() {
        return displayOptions.style == DisplayOptions.Style.Rows ? R.layout.list_rows_cell : R.layout.grid_item;
    }

    protected int getCellWidth() {
        return cellWidth;
    }

    /**
     * Grid and Stacked use the thumbnail height plus a gutter above and below, plus a text offset
     * when text sits below. Rows use a fixed dimension, switched to a taller one when the default
     * is under 130dp and the indicator is wider than it is tall.
     */
    protected int getCellHeight() {
        int cellHeight;

        switch (displayOptions.style) {
            case Grid:
            case Stacked:
                int contentHeight = getThumbnailHeight() + (gutter * 2);
                int bottomMargin = displayOptions.itemOptions.textPosition == ItemDisplayOptions.TextPosition.Below ? getDimensionPixelSize(R.dimen.list_cell_text_below_vertical_offset) : 0;
                cellHeight = contentHeight + bottomMargin;
                break;
            default:
                cellHeight = getDimensionPixelSize(R.dimen.list_rows_cell_height);

                float density = getContext().getResources().getDisplayMetrics().density;

                if (cellHeight / density < 130f && displayOptions.itemOptions.indicatorAspectRatio > 1f) {
                    cellHeight = getDimensionPixelSize(R.dimen.list_rows_cell_height_for_wide_indicator);
                }

                break;
        }

        return cellHeight;
    }

    @Override
    protected int getThumbnailWidth() {
        int width;

        if (displayOptions.style == DisplayOptions.Style.Rows) {
            width = (int) (getThumbnailHeight() * (displayOptions.itemOptions.indicatorAspectRatio));

            if ((float) width / (float) getCellWidth() > .5f) {
                width = (int) (getCellWidth() * .5f);
            }
        }
        else {
            width = getCellWidth();
        }

        return width;
    }

    @Override
    protected int getThumbnailHeight() {
        int height;

        switch (displayOptions.style) {
            case Grid:
            case Stacked:
                // Height follows the aspect ratio; 400px wide at 1.78 gives 224.
                height = (int) (getCellWidth() / displayOptions.itemOptions.indicatorAspectRatio);
                break;
            default:
                // Rows fit the thumbnail inside the cell, less the content margin at the top and
                // bottom.
                height = getCellHeight() - (getDimensionPixelSize(R.dimen.list_rows_cell_content_margin) * 2);
                break;
        }

        return height;
    }

    @Override
    public int getCount() {
        // Counts list rows, not items: ceil(items/columns) plus one for the spacer at position 0,
        // so 7 items in 3 columns give 3+1 = 4 rows. Returns 0 before the layout is computed or
        // when there are no items.
        return getItemCount() > 0 && columnCount > 0 ? (int) Math.ceil((double) getItemCount() / (double) columnCount) + 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cellView = convertView;
        boolean isCellViewEntirelyUpdateToDate = false;

        if (convertView == null) {
            // New containers use the container layout passed to the super constructor.
            cellView = ViewUtils.inflate(resourceId, null, getContext());
        }

        int cellHeight = getCellHeight();

        final ViewGroup vg = (ViewGroup) cellView;

        // Row 0 becomes a spacer twice the gutter tall; its old children are removed, so a
        // recycled cell row can turn into a spacer.
        if (position == 0) {
            vg.removeAllViews();

            View spacer = new View(getContext());
            spacer.setMinimumHeight(gutter * 2);

            vg.addView(spacer);
        }
        else {
            // The entire cellView is up to date if it's already a container and the number of cells
            // we created it with matches the number of cells we need.
            isCellViewEntirelyUpdateToDate = vg.getChildCount() == columnCount && vg.getChildAt(0) instanceof ViewGroup;

            // Row n shows items from (n-1)*columnCount, so with 3 columns row 3 starts at item 6.
            int itemPosition = (position - 1) * columnCount;

            // A recycled spacer fails the check above because its first child is a plain View, and
            // so does a row built for a different column count; both are rebuilt.
            if (!isCellViewEntirelyUpdateToDate) {
                vg.removeAllViews();
            }

            for (int i = 0; i < columnCount; i++, itemPosition++) {
                // After removeAllViews this is null at every index, so every cell is inflated
                // again.
                ViewGroup cellContainer = (ViewGroup) vg.getChildAt(i);

                // Create a new cell if the container has none at this index
                if (cellContainer == null) {
                    cellContainer = (ViewGroup) startAnimationAt(itemPosition);
                }

                // Indexes past the end, such as items 7 and 8 of a 7-item list, are bound with
                // null, lose their click listener and are disabled.
                if (itemPosition < getItemCount()) {
                    bindRow(itemPosition, cellContainer, getItem(itemPosition));
                    cellContainer.setOnClickListener(clickListener);
                    cellContainer.setEnabled(true);
                }
                else {
                    // no object for this position, so pass null
                    bindRow(itemPosition, cellContainer, null);
                    cellContainer.setOnClickListener(null);
                    cellContainer.setEnabled(false);
                }

                // Margins, borders, corner radius and selection tint are set only when cells are
                // added; reused cells keep what they had.
                if (!isCellViewEntirelyUpdateToDate) {
                    vg.addView(cellContainer, getCellWidth(), cellHeight);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cellContainer.getLayoutParams();

                    // Start margins are one gutter, doubled for the first column, and end margins
                    // are one gutter except on the last column. With gutter 33 and two 400px
                    // columns: 66+400+33+33+400 = 932px.
                    int left = gutter;

                    if (i == 0) {
                        left += gutter;
                    }

                    int right = 0;

                    if (i < (columnCount - 1)) {
                        right = gutter;
                    }

                    AppUtil.setStartMargin(params, left);
                    AppUtil.setEndMargin(params, right);

                    // In Rows style each cell gets one border view at the back of its
                    // row_container, 1dp wider than the cell and shifted 1dp left in the first
                    // column. It is created once and found by id afterwards. Its drawable must be
                    // a LayerDrawable whose first layer is a GradientDrawable, and that layer's
                    // stroke takes the palette's block color.
                    if (displayOptions.style == DisplayOptions.Style.Rows) {
                        // Add a separator border if using 'Rows' style

                        View borderView = cellContainer.findViewById(R.id.item_separator_border);

                        if (borderView == null) {
                            borderView = new View(getContext());
                            borderView.setId(R.id.item_separator_border);
                            borderView.setBackgroundResource(R.drawable.item_separator_border);

                            ((ViewGroup) cellContainer.findViewById(R.id.row_container)).addView(borderView, 0, new ViewGroup.MarginLayoutParams(getCellWidth() + ViewUtils.dpToPx(1d), getCellHeight()));
                        }

                        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) borderView.getLayoutParams();

                        if (i == 0) {
                            AppUtil.setStartMargin(margins, -ViewUtils.dpToPx(1d));
                        }
                        else {
                            AppUtil.setStartMargin(margins, 0);
                        }

                        borderView.setLayoutParams(margins);

                        LayerDrawable background = (LayerDrawable) borderView.getBackground();
                        ColorPalette colorPalette = displayOptions.getPalette("theme");
                        int color = ColorUtils.parseColor(colorPalette.block);
                        GradientDrawable gradientDrawable = (GradientDrawable) background.getDrawable(0);
                        gradientDrawable.setStroke(ViewUtils.dpToPx(1d), color);
                    }

                    cellContainer.setLayoutParams(params);

                    applyIndicatorCornerRadius(cellContainer);
                    applySelectionTint(cellContainer);
                }
            }
        }

        return cellView;
    }

    /**
     * Theme palette colors parsed to ints: block here, blockAccent for getAccentColor.
     */
    @Override
    protected int getBlockColor() {
        ColorPalette colorPalette = displayOptions.getPalette("theme");

        return ColorUtils.parseColor(colorPalette.block);
    }

    @Override
    protected int getLoaderContainerId() {
        return R.id.row_indicator;
    }

    @Override
    protected int getAccentColor() {
        ColorPalette colorPalette = displayOptions.getPalette("theme");

        return ColorUtils.parseColor(colorPalette.blockAccent);
    }

    /**
     * Number of underlying items, since getCount is overridden to count list rows.
     */
    public int getItemCount() {
        return super.getCount();
    }

    @Override
    protected boolean isAnimationEnabled() {
        return true;
    }
}
