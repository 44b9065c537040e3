/*
 * Describes a list screen and builds it: a feed is parsed by TableParser into rows, display
 * options and a header, and getFragment shows them in one TableGridFragment kept until
 * resetFragment. Display options are completed by ensureDisplayOptions, which runs after parsing,
 * before the fragment is built and before the theme palette is read, so each of these finds the
 * app's palettes wherever the feed gave none.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.TableGridFragment;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtils2;

import java.net.URL;
import java.util.List;

/**
 * A list screen: rows (XML table feed through TableParser, or JSON "items"), an optional banner or
 * featured header, shown in the list style of its display options (Rows, Grid or Stacked).
 */
public class TableHandler extends NavigationHandler {

	private static final String TAG = "TableHandler";

	public String headerTitle;
	public String tableTitle;
	@Expose
	@SerializedName("items")
	public List<TableRow> tableRows;
	@Expose
	public ListDisplayOptions displayOptions;
	protected HandlerFragment fragment;

	public TableHandler() {
		this(DisplayOptions.Style.Rows);
	}

	public TableHandler(DisplayOptions.Style style) {
		// Grid style gives the Grid handler type; Rows, Stacked and any other style give Table.
		type = style == DisplayOptions.Style.Grid ? HandlerType.Grid : HandlerType.Table;
		displayOptions = new ListDisplayOptions(style);
	}

	/**
	 * A shared JSON "list" item: a table on the item's "url".
	 */
	public static NavigationHandler CreateHandler(JsonObject handlerJson) {
		// The item always becomes a plain Rows table; the feed URI is set only when the item has a
		// "url".
		TableHandler handler = new TableHandler();
		handler.setHandlerName(StringUtils2.getString(handlerJson, "handler"));
		String url = StringUtils2.getString(handlerJson, "url");
		if (url != null) {
			handler.feedUri = Uri.parse(url);
		}
		return handler;
	}

	public String getHeaderTitle() {
		return headerTitle != null ? headerTitle : getTitle();
	}

	public HeaderItem getHeaderItem(int index) {
		return header != null ? header.getItem(index) : null;
	}

	/**
	 * The image of a banner header, sized for the screen width; null without a banner.
	 */
	public URL getBannerUrl() {
		// Only a banner header has a banner image, taken from its first item; any other header
		// style, or no header, yields null.
		HeaderItem item = getHeaderStyle() == Header.HeaderStyle.BANNER ? getHeaderItem(0) : null;
		return item != null ? item.getImageUrl(ImageSet.TARGET_WIDTH_SCREEN) : null;
	}

	public ColorPalette getThemePalette() {
		ensureDisplayOptions();
		return displayOptions.getPalette(DisplayOptions.PALETTE_THEME);
	}

	/**
	 * Palettes the feed does not give come from the app's theme.
	 */
	protected void ensureDisplayOptions() {
		// A feed without display options gets default ones, so the palette lookups below never
		// meet null.
		if (displayOptions == null) {
			displayOptions = new ListDisplayOptions();
		}
		ApplicationInstance instance = ApplicationInstance.getInstanceForTheming();
		if (instance != null) {
			DisplayOptions appOptions = instance.displayOptions;
			for (String name : new String[]{DisplayOptions.PALETTE_THEME, DisplayOptions.PALETTE_BRANDABLE_ELEMENTS, DisplayOptions.PALETTE_BRAND}) {
				// The feed's own palette wins and the app's only fills a gap: for a feed that
				// gives just a theme palette, the brandable-elements and brand palettes come from
				// the app.
				if (displayOptions.getPalette(name) == null && appOptions.getPalette(name) != null) {
					displayOptions.setPalette(name, appOptions.getPalette(name));
				}
			}
		}
		// Validation runs on every call, also when nothing was copied.
		displayOptions.validate();
	}

	@Override
	public ContentParser getParser() {
		return new TableParser();
	}

	@Override
	public HandlerFragment getFragment() {
		// Built once and reused until resetFragment clears it.
		if (fragment == null) {
			ensureDisplayOptions();
			fragment = new TableGridFragment(this);
		}
		return fragment;
	}

	@Override
	public void resetFragment() {
		fragment = null;
	}

	@Override
	protected void onParseCompleted() {
		// Options are completed before the superclass's completion step, so that step already
		// finds them filled in.
		ensureDisplayOptions();
		super.onParseCompleted();
	}
}
