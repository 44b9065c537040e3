/*
 * Binds one row of the chapter list: the chapter's name, and an indicator image that shows the
 * selected drawable when the row's id matches the shared BibleHandler's current chapter, ignoring
 * case.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;

import java.util.List;

public class BibleChapterAdapter extends BibleListAdapter<BibleChapter> {

	public BibleChapterAdapter(ListHandlerFragment listHandlerFragment,
			List<BibleChapter> data, BibleHandler handler) {
		super(listHandlerFragment, data, handler);
	}

	@Override
	protected void bindView(int position, View view, BibleChapter item) {
		
		TextView nameView = (TextView)view.findViewById(R.id.bible_chapter_name);
		ImageView currentView = (ImageView)view.findViewById(R.id.bible_chapter_current);
		
		nameView.setText(item.name);
		// Both ids are strings, so "3" matches "3" but not "03".
		setRowIndicator(currentView, item.id, bibleHandler.chapter);
	}
}
