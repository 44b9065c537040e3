package com.lanmetra.thechurchapp.handlers.bible;

import android.annotation.SuppressLint;

/**
 * The first screen of the Bible picker: the book list. Picking a book opens its chapter list.
 */
public class BibleNavigationFragment extends BibleBookFragment {

	public BibleNavigationFragment() {
		super();
	}
	
	@SuppressLint("ValidFragment")
	public BibleNavigationFragment(BibleHandler handler) {
		super(handler);
	}
}
