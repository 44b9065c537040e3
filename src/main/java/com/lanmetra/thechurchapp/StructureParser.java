/*
 * Parses a structure XML document into an ApplicationStructure: an optional header tint color and
 * a required list of tab navigation items. Listeners set up on an android.sax RootElement store
 * text values in instance fields as each element closes. The end of each tab turns those fields
 * into a NavigationItem and resets them. The end of tabs then publishes the collected list. The
 * values are held in the parser's fields rather than in locals of parse, so one instance shares
 * that state across everything it parses.
 */
package com.lanmetra.thechurchapp;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

public class StructureParser implements ContentParser
{
	/**
	 * Values for the current tab only; they are reset each time a tab element ends.
	 */
	private String handlerName = null;
	private String navName = null;
	private String navIcon = null;
	private String navLink = null;

	/**
	 * Header color values. A hex value takes priority, and the separate red, green and blue
	 * strings are used only when no hex value was read.
	 */
	private String tintColorHex;
	private String redValue, greenValue, blueValue;
	
	@Override
	public void parse(String xml, final ActionHandler handler) throws SAXException
	{
		// The handler must be an ApplicationStructure, or this cast throws ClassCastException
		// before any parsing.
		final ApplicationStructure structure = (ApplicationStructure)handler;
		final List<NavigationItem> navigationItems = new ArrayList<NavigationItem>();
		
		final RootElement root = new RootElement("structure");
        Element headerElement = root.getChild("header");
		// requireChild makes tabs, and at least one tab inside it, mandatory; the android.sax
		// parser rejects the document if they are missing.
		Element tabsElement = root.requireChild("tabs");
		Element headerColor = headerElement.getChild("color");
		Element tabElement = tabsElement.requireChild("tab");

		headerElement.getChild("color").getChild("hex").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				tintColorHex = StringUtils2.sanitize("Structure", body);
			}
		});

		headerColor.getChild("red").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				redValue = StringUtils2.sanitize("Structure", body);
			}
		});

		headerColor.getChild("green").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				greenValue = StringUtils2.sanitize("Structure", body);
			}
		});

		headerColor.getChild("blue").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				blueValue = StringUtils2.sanitize("Structure", body);
			}
		});

		headerElement.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// A header is built only the first time; a structure that already has a header
				// keeps it and its color.
				if(structure.header == null) {
					structure.header = new Header();

					// The fallback needs only red to be present, but it also parses green and
					// blue; for example red 255, green 0, blue 128 becomes rgbToHex(255, 0, 128).
					if(tintColorHex == null && redValue != null) {
						//If the hex value for the color doesn't exist then construct
						//the value from the separate RGB values
						int red = StringUtils2.parseInt("Structure", redValue);
						int green = StringUtils2.parseInt("Structure", greenValue);
						int blue = StringUtils2.parseInt("Structure", blueValue);

						tintColorHex = ColorUtils.rgbToHex(red,green,blue);
					}
					structure.header.tintColorHex = tintColorHex;
				}
			}
		});

		tabElement.getChild("name").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				navName = StringUtils2.sanitize("Structure", body);
			}
		});

		tabElement.getChild("icon").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				navIcon = StringUtils2.sanitize("Structure", body);
			}
		});

		tabElement.getChild("handlerandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Set unconditionally, while the generic handler tag fills in only when nothing is
				// set. handlerandroid therefore wins whichever tag comes first.
				handlerName = body;
			}
		});

		tabElement.getChild("handler").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (handlerName == null) {
					handlerName = body;
				}
			}
		});

		tabElement.getChild("linkandroid").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Same precedence as the handler tags: linkandroid overrides url regardless of
				// order.
				navLink = body;
			}
		});

		tabElement.getChild("url").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				if (navLink == null) {
					navLink = body;
				}
			}
		});
		
		tabElement.setEndElementListener(new EndElementListener() {
			public void end() {
				// Tabs lacking a handler name or a link are skipped, as are tabs whose name
				// CreateHandler does not resolve to a handler.
				if(handlerName != null && navLink != null) {
					final Uri link = Uri.parse(navLink);
					final NavigationHandler navHandler = NavigationHandler.CreateHandler(handlerName, link);
					if(navHandler != null) {
						final NavigationItem item = new NavigationItem(navHandler);
						item.icon = navIcon;
						item.setName(navName);
						navigationItems.add(item);
						Log.i("Structure", "Nav item found: " + navName);
					}
				}
				
				// Cleared so the next tab cannot inherit a name, icon, handler or link from this
				// one.
				handlerName = null;
				navName = null;
				navIcon = null;
				navLink = null;
			}
		});
		
		tabsElement.setEndElementListener(new EndElementListener() {
			public void end() {
				// The list is assigned only when tabs closes, so a parse that fails earlier leaves
				// navigationItems as it was.
				structure.navigationItems = navigationItems;
			}
		});
		
		// Parsing is synchronous; every listener above fires during this call.
		Xml.parse(xml, root.getContentHandler());
	}
}
