/*
 * Renders note rows in a list and lets the user select several of them for deletion. A boolean
 * array, selectedFlags, holds one flag per adapter position. toggleSelection flips a flag,
 * repaints that row's background, and starts or refreshes a contextual action mode. That mode's
 * callback shows the selected count and routes the delete item to deleteSelected. deleteSelected
 * queues a DELETE upload for each selected row, removes the rows, sends the queue and reports the
 * count in a toast. notifyDataSetChanged resizes the flag array to match the row count after rows
 * are added or removed.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.inbox.InboxRowAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageRequests;

import java.util.List;

public class NoteListAdapter<T> extends InboxRowAdapter<T> {

	public NoteListAdapter(Context context, ImageRequests imageLoader,
			int rowLayoutResId, List<T> tableRows) {
		super(context, imageLoader, rowLayoutResId, tableRows);
		// One flag per initial row; the array is resized later only in notifyDataSetChanged.
		this.selectedFlags = new boolean [tableRows.size()];
	}

	private void updateRowSelection(View row, TableRow tableRow) {
		View container = row.findViewById(R.id.row_container);
		boolean rowSelected = false;
		// A row whose item is no longer in the adapter gets position -1 and is drawn unselected.
		int pos = this.getPosition((T)tableRow);
		if (pos >= 0) rowSelected = this.selectedFlags[pos];
		if (container != null) {
			// Resource 0 clears the background, so a recycled view loses the highlight when its
			// new row is not selected.
			container.setBackgroundResource((rowSelected ? R.color.note_list_item_background_selected : 0));
		}
	}

	@Override
	protected void bindRow(int position, View row, T tableRowAsT) {
		super.bindRow(position, row, tableRowAsT);

		if(tableRowAsT instanceof TableRow) {
			TableRow tableRow = (TableRow)tableRowAsT;

			// this triggers the background change for selected rows
			this.updateRowSelection(row, tableRow);

			// title
			TextView rowName = (TextView)row.findViewById(R.id.row_name);
			if (rowName != null) {
				ViewUtils.applyStyle(rowName, R.style.NoteListRowTitle);
				rowName.setSingleLine();
			}

			// description
			TextView rowDesc = (TextView)row.findViewById(R.id.row_alt);
			if (rowDesc != null) {
				ViewUtils.applyStyle(rowDesc, R.style.NoteListRowAlt);
				// Two lines when both a title and a date are shown, leaving room for them;
				// otherwise the description may take three.
				boolean twoLines = (StringUtils2.hasText(tableRow.getName()) && tableRow.getDate() != null);
				int maxLines = twoLines ? 2 : 3;
				rowDesc.setSingleLine(false);
				rowDesc.setMaxLines(maxLines);
			}

			ViewUtils.applyStyle(row.findViewById(R.id.row_date), R.style.NoteListRowDate);
		}
	}

	@Override
	protected int getThumbnailWidth() {
		return this.getDimension(R.dimen.notes_row_thumbnail_width);
	}

	@Override
	protected int getThumbnailHeight() {
		// Uses the width dimension, so thumbnails are square.
		return this.getDimension(R.dimen.notes_row_thumbnail_width);
	}

	public void toggleSelection(View row) {
		// The row view's tag must hold its TableRow; untagged rows are ignored.
		if ((row != null) && (row.getTag() != null)) {
			TableRow tableRow = (TableRow)row.getTag();
			int position = this.getPosition((T)tableRow);
			// The bound check guards against a flag array that has not yet been resized to the
			// current row count.
			if (position >= 0 && position < this.selectedFlags.length) {
				this.selectedFlags[position] = !this.selectedFlags[position];
				this.updateRowSelection(row, tableRow);
				if (this.countSelected() > 0) {
					// enable the action mode
					if (this.actionMode == null && this.getContext() instanceof FragmentHostActivity) {
						// The action mode needs the support host activity; with any other context
						// the row is still flagged but no mode appears.
						FragmentHostActivity host = (FragmentHostActivity)this.getContext();
						this.actionMode = host.startSupportActionMode(new EditModeCallback(this));
					} else if (this.actionMode != null) {
						this.actionMode.invalidate();
					}
				} else {
					// Deselecting the last row ends the selection entirely.
					this.clearSelection();
				}
			}
		}
	}

	private class EditModeCallback implements ActionMode.Callback {

		private NoteListAdapter adapter;

		public EditModeCallback(NoteListAdapter adapter) {
			this.adapter = adapter;
		}

		private void updateTitle(ActionMode mode) {
			// For example, three flagged rows give the title "3 Selected".
			String title = String.format("%d Selected", this.adapter.countSelected());
			mode.setTitle(title);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;
			switch (item.getItemId()) {
				case R.id.menuitem_delete:
					this.adapter.deleteSelected();
					handled = true;
					break;
			}
			return handled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.note_list_editmode, menu);
			this.updateTitle(mode);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Closing the mode by any path, including the back button, drops all selections.
			this.adapter.clearSelection();
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			this.updateTitle(mode);
			return true;
		}

	}

	public void deleteSelected() {
		// With change notification off, each remove does not run notifyDataSetChanged, which would
		// reallocate selectedFlags and lose the remaining selections partway through the loop.
		this.setNotifyOnChange(false);
		int itemsRemoved = 0;
		// Walking from the last index down means removing item i never shifts the indexes still to
		// be visited: with rows 1 and 3 selected, row 3 goes first and row 1 keeps index 1.
		for (int i = this.getCount() - 1; i >= 0; i--) {
			if (this.selectedFlags[i]) {
				TableRow item = (TableRow)this.getItem(i);
				AsyncDataUploader.QueuedUpload deleteUpload = new AsyncDataUploader.QueuedUpload();
				deleteUpload.authProviderId = item.getHandler().authProviderId;
				deleteUpload.url = item.getHandler().getFeedSource();
				deleteUpload.method = "DELETE";
				// Notes are keyed by their sapId, other rows by their feed URL.
				deleteUpload.uploadId = (item.getHandler() instanceof NoteHandler) ? ((NoteHandler)item.getHandler()).sapId : deleteUpload.url;
				deleteUpload.retryCount = 3;
				AsyncDataUploader.getInstance().queueItem(deleteUpload);
				this.remove((T)item);
				// Removed notes also get a NoteDeleteTask that carries the queued upload.
				if (item.getHandler() instanceof NoteHandler) new NoteDeleteTask((NoteHandler)item.getHandler(), deleteUpload).execute();

				itemsRemoved++;
			}
		}
		// The queue is sent once, after every deletion has been queued.
		AsyncDataUploader.transmitQueuedItems();
		this.notifyDataSetChanged();

		String statusMessage = null;
		Resources resources = this.getContext().getResources();
		// Zero removals show no toast; several removals use a format string filled with the count,
		// for example 4.
		if (itemsRemoved == 1) {
			statusMessage = resources.getString(R.string.notes_delete_one);
		} else if (itemsRemoved > 1) {
			statusMessage = String.format(resources.getString(R.string.notes_delete_multiple), itemsRemoved);
		}
		if (statusMessage != null) Toast.makeText(this.getContext(), statusMessage, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void notifyDataSetChanged() {
		// After deleting 2 of 5 rows the count is 3, so a fresh all-false array of 3 replaces the
		// old one and the selection is cleared; a call that leaves the length unchanged keeps the
		// flags.
		if (this.selectedFlags.length != this.getCount()) {
			this.selectedFlags = new boolean [this.getCount()];
			this.clearSelection();
		}
		super.notifyDataSetChanged();
	}

}
