/*
 * Shows the note list with an empty state, a create-note button and long-press multi-selection
 * handled by NoteListAdapter. Rows come from the NoteListHandler's tableRows, and onDataReady
 * switches between the empty state and the list. A local broadcast receiver, registered in
 * onCreate and removed in onDestroy, listens for "noteEvent" intents. A delete event removes the
 * matching row and re-renders; an update event marks the data as not loaded and reloads it behind
 * a sync dialog; while the fragment is hidden, the data is only marked stale. The reloadPending
 * flag lets that reload skip one loading screen so the dialog shows instead.
 */
package com.lanmetra.thechurchapp.handlers.notes;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageLoader;

public class NoteListFragment extends TableFragment implements AdapterView.OnItemLongClickListener {

	private NoteListAdapter adapter = null;
	/**
	 * Null when the fragment is created through the no-argument constructor; several callbacks
	 * below then fall back to base behavior.
	 */
	private NoteListHandler listHandler = null;
	private ProgressDialog syncDialog = null;
	private boolean reloadPending = false;

	public NoteListFragment() {
		super();
	}

	public NoteListFragment(NavigationHandler handler) {
		super(handler);
		this.listHandler = (NoteListHandler) handler;
	}

	private void setSyncDialogVisible(boolean visible) {
		// The dialog is built on first use and reused for every later sync.
		if (this.syncDialog == null) {
			this.syncDialog = new ProgressDialog(getActivity());
			this.syncDialog.setMessage(getString(R.string.notes_syncing));
			this.syncDialog.setTitle(null);
		}

		if (visible) this.syncDialog.show();
		else if (this.syncDialog.isShowing()) this.syncDialog.dismiss();
	}
	
	// shows the empty state in place of the list
	public void configurePageTransformer() {
		// Calls the base showContent directly, bypassing the override below, which would show the
		// list instead of the empty state.
		super.showContent();
		ViewUtils.setVisible(findViewInContent(R.id.emptyStateView), true);
		ViewUtils.setVisible(findViewInContent(android.R.id.list), false);
	}

	/*
	 * Overrides
	 */
	@Override
	public int getContentLayout() {
		return R.layout.notes;
	}
	
	@Override
	public int getRowLayoutResId() {
		return R.layout.notes_row;
	}

	@Override
	public void onDataReady() {
		// dismiss the sync dialog
		setSyncDialogVisible(false);

		// An empty list shows the empty state; without a handler the base rendering runs.
		if ((this.listHandler != null) && (this.listHandler.tableRows.size() <= 0)) {
			this.configurePageTransformer();
		} else {
			super.onDataReady();
		}
	}

	@Override
	public void showContent() {
		super.showContent();
		ViewUtils.setVisible(findViewInContent(R.id.emptyStateView), false);
		ViewUtils.setVisible(findViewInContent(android.R.id.list), true);
	}

	@Override
	public void showLoading() {
		// Skip the loading state once when a reload is pending.
		if (this.reloadPending == false) super.showLoading();
		this.reloadPending = false;
	}

	@Override
	protected void setupRowAdapter() {
		if (this.listHandler.tableRows != null) {
			// The adapter is built only when the handler has a row list to wrap, and a new one is
			// made on each setup call.
			adapter = new NoteListAdapter<>(
					getActivity(), 
					ImageLoader.with(this), 
					getRowLayoutResId(), 
					this.listHandler.tableRows
			);
			setAdapter(adapter);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered through the application context and paired with the unregister in onDestroy,
		// so events arrive for the whole fragment lifetime, even while its view is gone.
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).registerReceiver(
				noteEventReceiver, new IntentFilter("noteEvent"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if(this.listHandler != null) {
			// Long presses start selection through onItemLongClick.
			if(listView != null) listView.setOnItemLongClickListener(this);
			
			//set up the create note button
			FloatingActionButton createNoteButton = (FloatingActionButton)view.findViewById(R.id.createNoteButton);
			// The button's content description comes from the target item's name.
			if(this.listHandler.initItem != null) createNoteButton.setContentDescription(this.listHandler.initItem.getName());
			createNoteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					// Without an init item there is nothing to navigate to for creating a note, so
					// an error toast is shown.
					if(listHandler.initItem != null) {
						//navigate to the init item
						NavigationHandler.navigate(listHandler.initItem, getActivity());
					} else {
						Toast.makeText(getActivity(), R.string.notes_error_unable_to_create, Toast.LENGTH_SHORT).show();
					}
				}
			});

			//set up the color
			int FABColor = Color.WHITE;
			int currentTintColor = ApplicationInstance.getInstanceForTheming().getTintColor();
			// The icon turns white on the app tint only when a tint is set and contrasts with
			// white; otherwise the button keeps its default colors.
			if(currentTintColor != 0 && ColorUtils.hasEnoughContrast(currentTintColor, FABColor)) { //if the background color doesn't have enough contrast not to go invisible, just use the default
				createNoteButton.setBackgroundTintList(ColorStateList.valueOf(currentTintColor)); //update to the tint color
				createNoteButton.setColorFilter(FABColor); //set the image to white
			}
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed here so a dialog left open by an update event does not outlive the fragment.
		if (this.syncDialog != null && this.syncDialog.isShowing()) this.syncDialog.dismiss();
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).unregisterReceiver(
				noteEventReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While selection is active, a tap toggles the row instead of opening the note.
		if (this.adapter.isActionModeActive()) {
			this.adapter.toggleSelection(view);
		} else {
			super.onItemClick(parent, view, position, id);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		this.adapter.toggleSelection(view);
		// Returning true consumes the press so no ordinary click follows it.
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if ((this.listHandler != null) && this.listHandler.hasData()) {
			// Drops rows whose deletion is still queued and redraws only if any were removed.
			if (this.listHandler.removeQueuedDeletions()) {
				this.onDataReady(); //refresh the list if we removed something still queued to be deleted
			}
		}
	}

	@Override
	protected boolean shouldAutoLoad() {
		// Also loads a list that has never been loaded, provided the user is authorized.
		return super.shouldAutoLoad() || (this.listHandler != null &&
				this.listHandler.dataState == ActionHandler.DataState.NOT_LOADED && 
				this.listHandler.isAuthorized());
	}

	private BroadcastReceiver noteEventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			NoteDeleteTask.NoteEventType eventType = (NoteDeleteTask.NoteEventType)intent.getSerializableExtra("noteEventType");
			// NONE events, and events reaching a fragment without a handler, are ignored.
			if (eventType == NoteDeleteTask.NoteEventType.NONE || listHandler == null) return;
			NoteHandler note = (NoteHandler)intent.getParcelableExtra("noteEventNote");
			if (note != null) {
				if (isVisible()) {
					if (eventType == NoteDeleteTask.NoteEventType.DELETE) {
						int noteIndex = -1;
						// Finds the first row whose note has the same sapId, using null-safe
						// equality.
						for (int i = 0; i < listHandler.tableRows.size(); i ++) {
							TableRow row = listHandler.tableRows.get(i);
							if ((row.getHandler() instanceof NoteHandler) && 
									FormatUtil.equalsNullSafe(((NoteHandler)row.getHandler()).sapId, note.sapId)) {
								noteIndex = i;
								break;
							}
						}
						if (noteIndex != -1) {
							listHandler.tableRows.remove(noteIndex);
						}
						// Re-renders even when no row matched; after the last note is removed this
						// shows the empty state.
						onDataReady();
					} else if (eventType == NoteDeleteTask.NoteEventType.UPDATE) {
						listHandler.dataState = ActionHandler.DataState.NOT_LOADED;
						// The flag makes the reload skip the loading view, and the sync dialog
						// shown here is dismissed in onDataReady.
						reloadPending = true;
						
						setSyncDialogVisible(true);
						listHandler.loadData();
					}
				} else {
					// if the fragment isn't currently visible, mark the data as
					// stale so it is reloaded later.
					reloadPending = true;
					// NOT_LOADED makes shouldAutoLoad return true for an authorized user, so the
					// list can be loaded again later.
					listHandler.dataState = ActionHandler.DataState.NOT_LOADED;
				}
			}
		}

	};

}
