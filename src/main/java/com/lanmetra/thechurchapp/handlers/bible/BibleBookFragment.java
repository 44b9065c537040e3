/*
 * Lists the books for the shared BibleHandler's language and version, loaded from a JSON URL whose
 * host withContentHost can swap. Tapping a book records it in the shared handler, flags the Bible
 * text for reloading and pushes a BibleChapterFragment onto the hosting FragmentHostActivity.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.List;

public class BibleBookFragment extends BibleListFragment<BibleBook> {
	/**
	 * Format placeholders are language then version; "en" and "v1" give
	 * ".../bible/books/en/v1.json".
	 */
	private static String BOOK_LIST_URL = "http://bible.content.example/bible/books/%s/%s.json";

	public BibleBookFragment() {
		super();
	}
	
	@SuppressLint("ValidFragment")
	public BibleBookFragment(NavigationHandler handler) {
		super(handler);
	}

	/**
	 * Reselecting the book already shown keeps its chapter; any other book starts at chapter "1".
	 */
	private String getChapterFor(BibleBook book) {
		String chapter = "1";
		if(book.id.equals(bibleHandler.book)) {
			chapter = bibleHandler.chapter;
		}
		return chapter;
	}
	
	@Override
	protected BibleListAdapter<BibleBook> createAdapter(ListHandlerFragment listHandlerFragment, List<BibleBook> data, BibleHandler bibleHandler) {
		return new BibleBookAdapter(listHandlerFragment, data, bibleHandler);
	}
	
	@Override
	public int getRowLayoutResId() {
		return R.layout.bible_book_row;
	}
	
	@Override
	protected String getUrl() {
		return String.format(BibleHandler.withContentHost(BOOK_LIST_URL), bibleHandler.language, bibleHandler.version);
	}
	
	@Override
	protected BibleListParser<BibleBook> createDataParser() {
		return new BibleBookParser();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BibleBook book = items.get(position);
		// The chapter must be chosen before book is overwritten; otherwise getChapterFor would
		// compare against the new id and always keep the old chapter.
		bibleHandler.chapter = getChapterFor(book);
		bibleHandler.book = book.id;
		bibleHandler.bookDisplayName = book.name;
		// BibleWebFragment.onDataReady reads this flag, reloads the text and clears it.
		bibleHandler.shouldReloadBibleText = true;
		
		BibleChapterFragment fragment = new BibleChapterFragment(bibleHandler);
		FragmentHostActivity fragmentHost = (FragmentHostActivity)getActivity();
		// The FragmentHostActivity cast assumes this fragment is hosted by that activity type.
		fragmentHost.addFragment(fragment);
	}
}
