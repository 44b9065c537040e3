/*
 * Keeps the Bible reading state that the web, book and chapter screens share through one instance,
 * and parses the custom "fcbhbible:" URLs raised by the Bible web page. UpdateFromUrl reads
 * language, version, book, chapter and optional parameters from a playlist URL. UpdateFromChapter
 * reads a display name and chapter from a chapter URL. Tapping the title opens
 * BibleNavigationFragment in a FragmentHostActivity, but only once the web fragment exists.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.net.URLDecoder;

public class BibleHandler extends NavigationHandler {
	protected HandlerFragment fragment = null;
	/**
	 * Only its count of colon-separated elements (4) is used, as the minimum length of a chapter
	 * URL.
	 */
	private static String CHAPTER_FORMAT = "fcbhbible:newchapter:%s:%s";
	/**
	 * Set by the book and chapter screens and by the web fragment's onCreateView; cleared by
	 * BibleWebFragment.onDataReady when it loads the text.
	 */
	public boolean shouldReloadBibleText = false;
	public int organizationId;
	public String audioDisplayUrl;
	public String bookDisplayName;
	public String book;
	public String chapter;
	public String language;
	public String organization;
	/**
	 * Extra query text appended after "&" to the playlist URL in BibleWebFragment.
	 */
	public String parameters;
	public String version;
	private static final String TAG = "BibleHandler";
	private static final String CONTENT_HOST = "http://bible.content.example";
	/**
	 * Only its element count (6) is used, as the minimum length of a playlist URL; a seventh
	 * element carries parameters.
	 */
	private static String URL_FORMAT = "fcbhbible:playlist:%s:%s:%s:%s";
	
	public BibleHandler() {
		type = HandlerType.Bible;
	}
	
	private void setChapter(String newChapter) {
		if(newChapter != null && !"".equals(newChapter.trim())) {
			// Only digits are kept, so "12a" becomes "12". A value with no digits gives "" and
			// leaves the current chapter unchanged, as does null or blank input.
			String updatedChapter = newChapter.replaceAll("[^0-9]", "");
			Log.d("Bible", "setChapter: old value: *" + newChapter + "* new value: *" + updatedChapter + "*");
			if(updatedChapter != null && !"".equals(updatedChapter.trim())) {
				this.chapter = updatedChapter;
			}
		}
	}

	private void setParamters(String newParameters) {
		if(newParameters != null && !"".equals(newParameters.trim())) {
			// The greedy match removes everything up to and including the last "PARAMETERS" plus
			// one character, so "xPARAMETERS=a=1" becomes "a=1". Without the marker the whole
			// string is kept.
			String updatedParameters = newParameters.replaceAll(".*PARAMETERS.", "");
			this.parameters = updatedParameters;
		}
	}

	private void updateBookDisplayName(String newName) {
		if(newName == null) {
			// A null name falls back to the localized "bible" string.
			newName = TheChurchApp.getInstance().getString(R.string.bible);
		}
		this.bookDisplayName = newName;
	}
	
	public void UpdateFromChapter(String url) {
		// For example, "fcbhbible:newchapter:Book%20One:12" splits into four parts, giving display
		// name "Book One" and chapter "12". URLDecoder also turns "+" into a space.
		String[] parts = url.split(":");
		String[] formatElements = CHAPTER_FORMAT.split(":");
		if(parts != null && parts.length >= formatElements.length) {
			setChapter(parts[3]);
			updateBookDisplayName(URLDecoder.decode(parts[2]));
		}
	}
	
	public void UpdateFromPlaylist(String playlistUrl) {
		UpdateFromUrl(playlistUrl);
	}
	
	public void UpdateFromUrl(String url) {
		Log.d("Bible", "UpdateFromUrl: " + url);
		
		// For example, "fcbhbible:playlist:en:v1:GEN:3" gives language "en", version "v1", book
		// "GEN" and chapter "3". A seventh part is parsed as parameters, and parts beyond it are
		// ignored.
		String[] parts = url.split(":");
		String[] formatElements = URL_FORMAT.split(":");
		if(parts != null && parts.length >= formatElements.length) {
			this.language = parts[2];
			this.version = parts[3];
			this.book = parts[4];
			setChapter(parts[5]);
			if(parts.length > formatElements.length) {
				setParamters(parts[6]);
			}
		}
	}
	
	/**
	 * The Bible content host comes from the setting bible.base_url; by default the one written
	 * in the URL formats.
	 */
	static String withContentHost(String urlFormat) {
		// String.replace is literal, so the configured host is inserted as is. A format without
		// the default host comes back unchanged.
		return urlFormat.replace(CONTENT_HOST, System.getProperty("bible.base_url", CONTENT_HOST));
	}
	
	public String getDisplayName() {
		String displayName = TheChurchApp.getInstance().getString(R.string.bible);
		// Needs both values; "Book One" and "3" give "Book One 3", otherwise the localized "bible"
		// string is returned.
		if(bookDisplayName != null && chapter != null) {
			displayName = String.format("%s %s", bookDisplayName, chapter);
		}
		return displayName;
	}

	@Override
	public HandlerFragment getFragment() {
		if(fragment == null) {
			fragment = new BibleWebFragment(this);
		}
		return fragment;
	}
	
	@Override
	public ContentParser getParser() {
		return new BibleParser();
	}
	
	@Override
	public boolean onActionItemClicked(int id) {
		boolean handled = false;
		switch(id) {
			case R.id.actionbar_title:
				// The navigation screen needs the web fragment's activity to start from, so the
				// tap is reported unhandled until the fragment exists.
				if(fragment != null) {
					FragmentHostActivity.startWithFragment(new BibleNavigationFragment(this), fragment.getActivity());
					handled = true;
				}
				break;
			default:
				break;
		}
		return handled;
	}
	
	@Override
	public void resetFragment() {
		fragment = null;
	}

	@Override
	public boolean supportsActionItem(int id) {
		boolean supports = false;
		switch(id) {
			case R.id.actionbar_title:
				supports = true;
				break;
			default:
				break;
		}
		return supports;
	}
	
}
