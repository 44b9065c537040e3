/*
 * Note list built on TableHandler, with an extra row parsed from "createItem". After each parse it
 * removes notes whose DELETE upload is still queued or being sent, so deleted notes do not appear
 * again before the server has processed them. A list that is empty after this pruning configures
 * the fragment's page transformer instead of finishing the normal table parse.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils2;

import java.util.HashMap;

public class NoteListHandler extends TableHandler {
	
	@Expose
	@SerializedName("createItem") public TableRow initItem;
	
	@Override public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new NoteListFragment(this);
		}
		return fragment;
	}
	
	@Override public void resetFragment() {
		fragment = null;
	}
	
	@Override protected void onParseCompleted() {
		if (tableRows != null && tableRows.size() > 0) {
			removeQueuedDeletions();
		} 
		// The size is checked again because the pruning above can empty the list, which sends it
		// to the empty-list branch.
		if (tableRows != null && tableRows.size() > 0) {
			super.onParseCompleted();
			
			// Reset scroll position
			HandlerFragment fragment = getFragment();
			if (fragment instanceof ListHandlerFragment && fragment.getView() != null) {
				ListHandlerFragment listFragment = (ListHandlerFragment) fragment;
				listFragment.resetScrollPosition();
			}
		} else {
			// getFragment in this class always creates a NoteListFragment, so the cast holds.
			NoteListFragment noteListFragment = (NoteListFragment)getFragment();
			noteListFragment.configurePageTransformer();
		}
	}
	
	/**
	 * Collects DELETE uploads from both the waiting queue and the in-flight transmit data into a
	 * map keyed by upload id, then removes matching rows and returns true if any row was removed.
	 */
	public boolean removeQueuedDeletions() {
		boolean rowDeleted = false;
		HashMap<String, AsyncDataUploader.QueuedUpload> deleteMap = new HashMap<String, AsyncDataUploader.QueuedUpload>();
		 
		// Build a hash map of items queued for deletion
		for (AsyncDataUploader.QueuedUpload item : AsyncDataUploader.getInstance().getQueue()) {
			if ("DELETE".equals(item.method)) {
				// Duplicate ids collapse into one entry; only the presence of the key matters.
				deleteMap.put(item.uploadId, item);
			}
		}
		for (AsyncDataUploader.QueuedUpload item : AsyncDataUploader.getInstance().getTransmitData().values()) {
			if ("DELETE".equals(item.method)) {
				deleteMap.put(item.uploadId, item);
			}
		}

		// Prune the in-memory data set
		if (deleteMap.keySet().size() > 0) {
			// Iterating backwards lets rows be removed without shifting rows not yet visited;
			// removing index 3 of 5 leaves indexes 0 to 2 unchanged.
			for (int i = tableRows.size()-1; i >= 0; i--) {
				TableRow tableRow = tableRows.get(i);
				
				String sapId = null;
				if (tableRow.getHandler() instanceof NoteHandler) {
					NoteHandler noteHandler = (NoteHandler) tableRow.getHandler();
					sapId = noteHandler.sapId;
				}
				
				// Rows without a NoteHandler or with an empty sapId are always kept.
				if (StringUtils2.hasValue(sapId) && deleteMap.get(sapId) != null) {
					tableRows.remove(i);
					rowDeleted = true;
				}
			}
		}
		
		return rowDeleted;
	}
}
