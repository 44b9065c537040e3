/*
 * Lists the chapters of the shared BibleHandler's current book, loaded from a JSON URL whose host
 * withContentHost can swap. The activity title shows the book's display name. Choosing a chapter
 * records it in the shared handler, flags a reload and finishes the hosting activity, so
 * BibleWebFragment picks up the choice through the shared handler.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.AppResources.R;

import java.util.List;

public class BibleChapterFragment extends BibleListFragment<BibleChapter> {
	/**
	 * Placeholders are language, version and book; "en", "v1", "GEN" give
	 * ".../bible/chapters/en/v1/GEN.json".
	 */
	private static String CHAPTER_LIST_URL = "http://bible.content.example/bible/chapters/%s/%s/%s.json";

	public BibleChapterFragment() {
		super();
	}
	
	@SuppressLint("ValidFragment")
	public BibleChapterFragment(NavigationHandler handler) {
		super(handler);
	}
	
	@Override
	protected BibleListAdapter<BibleChapter> createAdapter(ListHandlerFragment listHandlerFragment, List<BibleChapter> data, BibleHandler bibleHandler) {
		return new BibleChapterAdapter(listHandlerFragment, data, bibleHandler);
	}
	
	@Override
	public int getRowLayoutResId() {
		return R.layout.bible_chapter_row;
	}
	
	@Override
	protected String getUrl() {
		return String.format(BibleHandler.withContentHost(CHAPTER_LIST_URL), bibleHandler.language, bibleHandler.version, bibleHandler.book);
	}
	
	@Override
	protected BibleListParser<BibleChapter> createDataParser() {
		return new BibleChapterParser();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// The no-argument constructor supplies no handler, so the title is only set when one is
		// present.
		if (bibleHandler != null) {
			setActivityTitle(bibleHandler.bookDisplayName);
		}
		return rootView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BibleChapter chapter = items.get(position);
		bibleHandler.chapter = chapter.id;
		bibleHandler.shouldReloadBibleText = true;
		// Finishing the whole host activity closes the book and chapter screens together rather
		// than just popping this fragment.
		getActivity().finish();
	}
}
