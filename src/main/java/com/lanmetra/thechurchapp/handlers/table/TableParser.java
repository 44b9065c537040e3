/*
 * Parses table XML with android.sax into a TableHandler by registering end listeners on a tree of
 * data, header and table/row elements and then running Xml.parse. Header children fill the screen
 * title, table title and up to three header items (a banner and two featured), and table settings
 * set the item text position. Row children are gathered into one reused TableRow and ImageSet2
 * plus the handler, link, short URL and default-name fields; at each row end a copy is appended
 * and that state is cleared. The finished list is assigned to the handler when the table element
 * ends. Android-specific tags override their generic counterparts whatever their order.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ItemDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ImageSet2;
import com.lanmetra.util.StringUtils2;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TableParser implements ContentParser
{
	/**
	 * Per-row navigation values; filled by row children, used at the row end and cleared by reset.
	 */
	private String handler = null;
	private String link = null;
	private String shortUrl = null;

	/**
	 * Per-header-item state shared across the three header elements and cleared at each header
	 * item end.
	 */
	private String headerHandler	= null;
	private String headerLink		= null;
	/**
	 * Set by a title, subtitle, handler or image; an item without any of these is not added to the
	 * header.
	 */
	private boolean hasContent		= false;

	/**
	 * Name from nameandroid for the current row; it wins over title and name and is cleared by
	 * reset.
	 */
	private String defaultName = null;

	// Parse Functions
	private void parseHeader(final TableHandler tableHandler, final Element item, final int position, final Header.HeaderStyle headerStyle)
	{
		// Instantiate an Item
		final HeaderItem headerItem = new HeaderItem();

		final ImageSet2 imageSet = new ImageSet2();

		item.getChild("handler").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				// The generic tag only fills an empty value, while handlerandroid always
				// overwrites, so the Android value wins in either order.
				if (headerHandler == null)
					headerHandler = body;
			}
		});

		item.getChild("link").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				if (headerLink == null)
					headerLink = body;
			}
		});

	    item.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener(){
	    	@Override
	    	public void end(String body) {
	    		headerHandler = body;
	    	}
	    });
	    item.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener(){
	        @Override
	        public void end(String body) {
	        	headerLink = body;
	        }
	    });

		// Only a body that parses as a URL is stored in the item's image set.
		item.getChild("image").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				URL url = StringUtils2.parseUrl("TableParser", body);
				if (url != null)
				{
					imageSet.put(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.IMAGE, url);	
				}
			}
		});

		// Namespaced image tags store the same image under the other size variants.
		item.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				URL url = StringUtils2.parseUrl("TableParser", body);
				if (url != null)
				{
					imageSet.put(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.IMAGE, url);	
				}
			}
		});

		item.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				URL url = StringUtils2.parseUrl("TableParser", body);
				if (url != null)
				{
					imageSet.put(ImageSet2.ImageVariant.IPAD, ImageSet2.ImageKind.IMAGE, url);	
				}
			}
		});

		item.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) {
				URL url = StringUtils2.parseUrl("TableParser", body);
				if (url != null)
				{
					imageSet.put(ImageSet2.ImageVariant.IPADDOUBLE, ImageSet2.ImageKind.IMAGE, url);	
				}
			}
		});

		item.getChild("title").setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
				headerItem.title = body;
				hasContent = true;
            }
		});
		
		item.getChild("subtitle").setEndTextElementListener(new EndTextElementListener(){
            @Override
            public void end(String body) {
				headerItem.subtitle = body;
				hasContent = true;
            }
		});

		// At the end of a header element, a non-empty handler becomes a navigation handler and
		// images are attached; either counts as content.
		item.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				if (StringUtils2.isNotEmpty(headerHandler))
				{
					headerItem.setNavigationHandler(NavigationHandler.CreateHandler(headerHandler, headerLink));
					hasContent = true;
				}

				if (imageSet.hasImages())
				{
					headerItem.imageResourceSet = imageSet;
					hasContent = true;
				}

				if (hasContent)
				{
					// The header is created lazily, so its style comes from whichever header
					// element with content ends first.
					if (tableHandler.header == null)
					{
						tableHandler.header = new Header();
						tableHandler.header.setStyle(headerStyle);
					}

					tableHandler.header.addItem(headerItem, position);
				}

				// Cleared so the next header element does not inherit this one's handler, link or
				// content flag.
				hasContent = false;

				headerHandler = null;
				headerLink = null;
			}
		});
	}

	/**
	 * Clears the per-row navigation and default name; header state is cleared separately in
	 * parseHeader.
	 */
	protected void reset() {
		this.handler = null;
		this.link = null;
		this.defaultName = null;
		this.shortUrl = null;
	}

	protected void parseTable(final TableHandler tableHandler, final TableRow row, final List<TableRow> table, final ImageSet2 imageSet,
							  final Element tableHeader, final Element feedTable, final Element feedRow)
	{
		tableHeader.getChild("title").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body)
			{
				tableHandler.headerTitle = body;
			}
		});

		tableHeader.getChild("tabletitle").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body)
			{
				tableHandler.tableTitle = body;
			}
		});

		// Text position mapping: empty or "below" gives Below, "overlay" gives Overlay, any other
		// value gives None.
		Element currentSettings = feedTable.getChild("tablesettings");
		if (currentSettings != null) {
			Element currentElement = currentSettings.getChild("grid-titleposition");
			currentElement.setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) {
					if (StringUtils2.isNotEmpty(body) && !body.equals("below")){
						if (body.equals("overlay"))
						{
							tableHandler.displayOptions.itemOptions.textPosition = ItemDisplayOptions.TextPosition.Overlay;
						}
						else
						{
							tableHandler.displayOptions.itemOptions.textPosition = ItemDisplayOptions.TextPosition.None;
						}
					} else {
						tableHandler.displayOptions.itemOptions.textPosition = ItemDisplayOptions.TextPosition.Below;
					}
				}
			});
		}

		// Banner and first featured share position 0 and second featured takes 1 in the header.
		parseHeader(tableHandler, tableHeader.getChild("banner"), 0, Header.HeaderStyle.BANNER);
		parseHeader(tableHandler, tableHeader.getChild("firstfeatured"), 0, Header.HeaderStyle.FEATURED);
		parseHeader(tableHandler, tableHeader.getChild("secondfeatured"), 1, Header.HeaderStyle.FEATURED);
		
		// Create individual Row objects:
		feedRow.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				// the name tag only applies while the row has no name yet,
				// so a name set by nameandroid is kept
				if (!StringUtils2.isNotEmpty(row.getName()))
				{
					row.setName(StringUtils2.parseString("TableParser", body));
				}
			}
		});

		feedRow.getChild("nameandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				defaultName = StringUtils2.parseString("TableParser", body);
				row.setName(defaultName);
			}
		});

		// Use the title as row name unless a default name is set
		feedRow.getChild("title").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body)
			{
				// Once nameandroid has set a default name, a title is ignored, and a title always
				// replaces an earlier name.
				if (!StringUtils2.isNotEmpty(defaultName))
				{
					row.setName(StringUtils2.parseString("TableParser", body));
				}
			}
		});

		feedRow.getChild("alternative").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body)
			{
				row.setAlternative(StringUtils2.parseString("TableParser", body));
			}
		});

		// The position text is stored as given, without parsing.
		feedRow.getChild("position").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body) 
			{
				row.setPosition(body);
			}
		});

		feedRow.getChild("date").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				Date date = StringUtils2.parseDate("TableParser", body);
				row.setDate(date);
			}
		});


        // ICONS
		feedRow.getChild("icon").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				URL url = StringUtils2.parseUrl("TableParser", body);
				imageSet.put(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.ICON, url);
			}
		});
		
		
		feedRow.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "icon").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				URL url = StringUtils2.parseUrl("TableParser", body);
				imageSet.put(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.ICON, url);
			}
		});
		
		feedRow.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "icon").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				URL url = StringUtils2.parseUrl("TableParser", body);
				imageSet.put(ImageSet2.ImageVariant.IPAD, ImageSet2.ImageKind.ICON, url);
			}
		});
		
		feedRow.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "icon").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				URL url = StringUtils2.parseUrl("TableParser", body);
				imageSet.put(ImageSet2.ImageVariant.IPADDOUBLE, ImageSet2.ImageKind.ICON, url);
			}
		});
		
		
		// IMAGES
		feedRow.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				URL url = StringUtils2.parseUrl("TableParser", body);
				imageSet.put(ImageSet2.ImageVariant.NONE, ImageSet2.ImageKind.IMAGE, url);
			}
		});
		
		
		feedRow.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				URL url = StringUtils2.parseUrl("TableParser", body);
				imageSet.put(ImageSet2.ImageVariant.DOUBLE, ImageSet2.ImageKind.IMAGE, url);
			}
		});
		
		feedRow.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad/", "image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				URL url = StringUtils2.parseUrl("TableParser", body);
				imageSet.put(ImageSet2.ImageVariant.IPAD, ImageSet2.ImageKind.IMAGE, url);
			}
		});
		
		feedRow.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/ipad_double/", "image").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				URL url = StringUtils2.parseUrl("TableParser", body);
				imageSet.put(ImageSet2.ImageVariant.IPADDOUBLE, ImageSet2.ImageKind.IMAGE, url);
			}
		});
		
		

		// Same precedence as in parseHeader: handlerandroid and linkandroid replace handler and
		// link in either order.
		feedRow.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				if (handler == null)
					handler = body;
			}
		});

		feedRow.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				handler = body;
			}
		});

		feedRow.getChild("link").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				if (link == null)
					link = body;
			}
		});

		feedRow.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body)
			{
				link = body;
			}
		});

		feedRow.getChild("short_url").setEndTextElementListener(new EndTextElementListener(){
			@Override
			public void end(String body)
			{
				// The last short_url in a row is kept.
				shortUrl = body;
			}
		});

		// At each row end, a handler tag yields a navigation handler; if CreateHandler returns
		// null the row has none.
		feedRow.setEndElementListener(new EndElementListener(){
			@Override
			public void end() {
				// Handler - IF NULL then it's inactive
				if (handler != null)
				{
					NavigationHandler nav = NavigationHandler.CreateHandler(handler, link);
					if (nav != null)
					{
						nav.setShortUrl(shortUrl);
						row.setHandler(nav);
					}
				}

				// Reapplied here so nameandroid wins even when a title or name ended after it.
				applyDefaultName(row);
				applyThumbnail(row, imageSet);
				// A copy is stored because the same row object is reused and emptied for the next
				// row.
				table.add(row.copy());
				reset();

				// Clearing here stops one row's images carrying into the next.
				imageSet.clear();
				row.reuse();
			}
		});


		feedTable.setEndElementListener(new EndElementListener() {
			@Override
			public void end()
			{
				// The list is assigned only when the table element ends.
				tableHandler.tableRows = table;
			}
		});
	}

	protected void applyDefaultName(TableRow row)
	{
		if (StringUtils2.isNotEmpty(defaultName))
		{
			row.setName(defaultName);
		}
	}

	/**
	 * The IMAGE kind is preferred, with ICON as the fallback, e.g. a row with only an icon gets
	 * the icon as its thumbnail.
	 */
	protected void applyThumbnail(TableRow row, ImageSet2 imageSet)
	{
		URL image = imageSet.get(ImageSet2.ImageKind.IMAGE);
		if (image == null)
		{
			image = imageSet.get(ImageSet2.ImageKind.ICON);	
		}
		
		row.setThumbnailUrl(image);
	}

	@Override
	public void parse(String content, ActionHandler handler)
	{
		TableHandler tableHandler = (TableHandler) handler;
		// Instantiate reusable objects
		TableRow row = new TableRow();
		ArrayList<TableRow> table = new ArrayList<TableRow>();
		ImageSet2 imageSet = new ImageSet2();

		// The flag is true only for the Rows style.
		tableHandler.displayOptions.isXMLFallbackEnabledForIndicatorAspectRatio = tableHandler.displayOptions.style == DisplayOptions.Style.Rows;

		RootElement root = new RootElement("data");
		Element header = root.getChild("header");
		// requireChild makes a document without a table element fail to parse.
		Element feedTable = root.requireChild("table");
		Element feedRow = feedTable.getChild("row");

		// All listeners must be registered before Xml.parse runs.
		parseTable(tableHandler, row, table, imageSet, header, feedTable, feedRow);

		try
		{
			Xml.parse(content, root.getContentHandler());
			Log.i("TableParser", "Parsed");
		}
		catch (Exception e)
		{
			Log.e("TableParser", "Unable to parse Table XML", e);
			// Parse failures are logged and rethrown unchecked, so the caller sees the error.
			throw new RuntimeException(e);
		}
	}
}
