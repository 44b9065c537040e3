/*
 * Binds one row of the Bible book list: the book's name, and an indicator image that shows the
 * selected drawable for the book matching the shared BibleHandler's current book.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;

import java.util.List;

public class BibleBookAdapter extends BibleListAdapter<BibleBook> {

	public BibleBookAdapter(ListHandlerFragment listHandlerFragment,
			List<BibleBook> data, BibleHandler handler) {
		super(listHandlerFragment, data, handler);
	}

	@Override
	protected void bindView(int position, View view, BibleBook item) {
		
		TextView nameView = (TextView)view.findViewById(R.id.bible_book_name);
		ImageView currentView = (ImageView)view.findViewById(R.id.bible_book_current);
		
		nameView.setText(item.name);
		// The comparison ignores case, so a row id of "gen" marks the current book "GEN" as
		// selected.
		setRowIndicator(currentView, item.id, bibleHandler.book);
	}
}
