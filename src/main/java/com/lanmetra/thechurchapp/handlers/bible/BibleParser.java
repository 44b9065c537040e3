/*
 * Fills a BibleHandler from its XML feed. parse keeps the handler in a field, builds an
 * android.sax tree rooted at data, binds the header title to setTitle and each content child
 * through listen, then runs Xml.parse. listen's callbacks trim the text and pass it to setValue,
 * which stores it in the matching handler field. shouldReloadBibleText is set only after a parse
 * that completes.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.Logger;
import com.lanmetra.util.StringUtils2;

/**
 * SAX parser for the Bible handler's feed:
 * data/header/title and data/content/{language, version, book, chapter, organization,
 * organizationId, audioDisplayUrl}. The first four are required, since the page URLs are built
 * from them.
 */
public class BibleParser implements ContentParser {
	private static final String TAG = "BibleParser";
	private static final String AUDIO_DISPLAY_URL = "audioDisplayUrl";
	private static final String BOOK = "book";
	private static final String CHAPTER = "chapter";
	private static final String CONTENT = "content";
	private static final String DATA = "data";
	private static final String HEADER = "header";
	private static final String LANGUAGE = "language";
	private static final String ORGANIZATION = "organization";
	private static final String ORGANIZATION_ID = "organizationId";
	private static final String TITLE = "title";
	private static final String VERSION = "version";
	/**
	 * A missing required element fails the parse; a missing optional one leaves the handler's
	 * earlier value in place.
	 */
	private static final String[] REQUIRED = {LANGUAGE, VERSION, BOOK, CHAPTER};
	private static final String[] OPTIONAL = {ORGANIZATION, ORGANIZATION_ID, AUDIO_DISPLAY_URL};
	
	/**
	 * Shared with setValue and the listeners, which run during Xml.parse; parse sets it just
	 * before building the tree.
	 */
	private BibleHandler bibleHandler = null;
	
	/**
	 * A name outside both lists changes nothing.
	 */
	private void setValue(String name, String value) {
		if (LANGUAGE.equals(name)) {
			bibleHandler.language = value;
		} else if (VERSION.equals(name)) {
			bibleHandler.version = value;
		} else if (BOOK.equals(name)) {
			bibleHandler.book = value;
		} else if (CHAPTER.equals(name)) {
			bibleHandler.chapter = value;
		} else if (ORGANIZATION.equals(name)) {
			bibleHandler.organization = value;
		} else if (ORGANIZATION_ID.equals(name)) {
			// organizationId is the only value converted, to an int through StringUtils2.parseInt;
			// every other value is stored as text.
			bibleHandler.organizationId = StringUtils2.parseInt(TAG, value);
		} else if (AUDIO_DISPLAY_URL.equals(name)) {
			bibleHandler.audioDisplayUrl = value;
		}
	}
	
	private void listen(Element element, final String name) {
		element.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// Whitespace around the text is dropped, so "  GEN " stores "GEN".
				setValue(name, body.trim());
			}
		});
	}
	
	@Override
	public void parse(String xml, ActionHandler handler) {
		// A null handler parses nothing.
		if (handler != null) {
			// Any other handler type throws ClassCastException here.
			bibleHandler = (BibleHandler) handler;
			RootElement root = new RootElement(DATA);
			root.getChild(HEADER).getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
				@Override
				public void end(String body) {
					bibleHandler.setTitle(body.trim());
				}
			});
			// content is itself required, so a feed without it fails the parse.
			Element content = root.requireChild(CONTENT);
			for (String name : REQUIRED) {
				listen(content.requireChild(name), name);
			}
			for (String name : OPTIONAL) {
				listen(content.getChild(name), name);
			}
			try {
				Xml.parse(xml, root.getContentHandler());
				Logger.debug(TAG, "Parsed");
			} catch (Exception e) {
				// Any parse error reaches the caller as an unchecked exception.
				throw new RuntimeException(e);
			}
			// A newly parsed feed names the text to show, so the page is loaded again.
			bibleHandler.shouldReloadBibleText = true;
		}
	}
}
