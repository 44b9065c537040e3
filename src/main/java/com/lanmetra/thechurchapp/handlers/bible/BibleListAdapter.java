/*
 * Base adapter for the book and chapter lists. It keeps the shared BibleHandler for subclasses and
 * forwards SectionedAdapter's bindPlainItem to their bindView. setRowIndicator marks the row
 * matching the handler's current selection.
 */
package com.lanmetra.thechurchapp.handlers.bible;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.SectionedAdapter;

import java.util.List;

public abstract class BibleListAdapter<T> extends SectionedAdapter<T> {
	protected BibleHandler bibleHandler;
	
	public BibleListAdapter(ListHandlerFragment listHandlerFragment, List<T> data, BibleHandler handler) {
		// Row layout and context both come from the list fragment, so each list's
		// getRowLayoutResId decides the inflated row.
		super(listHandlerFragment.getActivity(), listHandlerFragment.getRowLayoutResId(), data);
		this.bibleHandler = handler;
	}
	
	protected abstract void bindView(int position, View view, T item);
	
	@Override
	protected void bindPlainItem(int position, View rowView, T item) {
		bindView(position, rowView, item);
	}
	
	protected void setRowIndicator(ImageView view, String currentSelection, String selection) {
		// If the view or either id is null, the image is left as it was.
		if(view != null && currentSelection != null && selection != null) {
			// Both sides are lower-cased with the default locale, so "GEN" and "gen" count as the
			// same selection.
			Boolean isCurrent = currentSelection.toLowerCase().equals(selection.toLowerCase());
			
			Log.d("BibleListAdapter", "setRowIndicator: Current: " + currentSelection + " Selected: " + selection + " is same: " + isCurrent.toString());
			view.setImageResource(isCurrent ? R.drawable.bible_menu_item_selected : R.drawable.bible_menu_item);
		}
	}
}
