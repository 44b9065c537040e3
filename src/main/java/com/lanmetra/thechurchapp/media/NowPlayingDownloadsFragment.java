/*
 * Shows the downloaded playlist library as a grid through NowPlayingDownloadsAdapter. onCreateView
 * runs onDataReady at once: it adds a blank header, builds the adapter over
 * PlaylistLibrary.getItems() and shows the content. After that it subscribes to library changes,
 * while AudioPlayer events are subscribed on resume. Library and player callbacks refresh the
 * adapter, and both subscriptions end in onDestroyView. A tap toggles selection while the action
 * mode is active; otherwise it plays the tapped item through AudioPlayer and calls
 * navigatePlaylist.
 */
package com.lanmetra.thechurchapp.media;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.grid.TableGridFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageLoader;

import java.util.List;

public class NowPlayingDownloadsFragment extends TableGridFragment implements PlaylistLibrary.Listener, AudioPlayer.PlayerListener {
	// ==========================================================================================
	// MEMBER VARIABLES

	private NowPlayingDownloadsAdapter adapter;

	// ==========================================================================================
	// CON/DESTRUCTION
	
	public NowPlayingDownloadsFragment() {
		super();
	}
	
	@SuppressLint("ValidFragment")
	public NowPlayingDownloadsFragment(NavigationHandler handler) {
		super(handler);
	}
	
	// ==========================================================================================
	// ABSTRACT METHODS

    @Override
    public int getContentLayout() {
        return R.layout.now_playing_downloads_grid;
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.transparent;
    }

    @Override
    protected boolean shouldAutoLoad() {
        // Loading is not left to the superclass; onCreateView calls onDataReady directly.
        return false;
    }
	
	// ==========================================================================================
	// LOCAL METHODS
	
	@Override
	protected void setupRowAdapter() {
		List<PlaylistItem> items = PlaylistLibrary.getItems();
		Log.d("MediaDownloadsFragment", "Setting up adapter with " + items.size() + "items");
		ListDisplayOptions options = new ListDisplayOptions();
        options.style = DisplayOptions.Style.Grid;
        // Caps each grid item's width at 220 before the options are validated.
        options.itemOptions.maxWidth = 220.0F;
        options.validate();
        this.adapter = new NowPlayingDownloadsAdapter(this.getActivity(), this.getListView(), this, options, ImageLoader.with(this), items);

        this.setAdapter(this.adapter);

        // The empty-state background shows only when the library has no items.
        ViewUtils.setVisible(this.findViewInContent(R.id.downloads_background), PlaylistLibrary.getItems().size() == 0);
	}
	
	// ==========================================================================================
    // IMPLEMENTATIONS - AudioPlayer.PlayerListener

    @Override
    public void onSeekComplete(AudioPlayer player) {
    }

    @Override
    public void onBufferedChanged(int bufferedPercent) { }

    @Override
    public void onScan(AudioPlayer player) {
    }

    @Override
    public void onPlayerStateChanged(PlaybackState playbackState) {
        // Only the Prepared state triggers a refresh, so the playing marker moves to a newly
        // prepared item.
        if (playbackState == PlaybackState.Prepared) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPositionChanged(final PlaylistItem item, int oldPos, int newPos) {
        // Position changes refresh the grid only for finished downloads; changes on other items
        // are ignored.
        if (item != null && item.isDownloadComplete()) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLocalAudioItemDeleted(PlaylistItem deletedItem, AudioPlayer player) {
    }
	

    // ==========================================================================================
    // IMPLEMENTATIONS - HandlerFragment

    @Override
    public void onDataReady() {
        this.addHeaderForStyle();

        this.setupRowAdapter();
        this.showContent();
    }

    @Override
    protected void addHeaderForStyle() {
        // Adds one non-selectable empty header. The guard stops duplicates when onDataReady runs
        // again.
        if (this.getListView().getHeaderViewsCount() <= 0) {
            this.getListView().addHeaderView(new View(this.getActivity()), null, false);
        }
    }

	// ==========================================================================================
	// LIFECYCLE	
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layoutView = super.onCreateView(inflater, container, savedInstanceState);
		this.onDataReady();
		// The library listener is added after onDataReady, so the adapter exists before any
		// callback arrives.
		PlaylistLibrary.addListener(this);

		return layoutView;
	}

	@Override
	public void onDestroyView() {
		// Both listeners are removed here, including the player listener that onResume adds.
		PlaylistLibrary.removeListener(this);
		AudioPlayer.removeListener(this);
		super.onDestroyView();
	}

    @Override
    public void onResume() {
        super.onResume();

        AudioPlayer.addListener(this);

        // Each resume asks the library to restart its downloads.
        PlaylistLibrary.restartDownloads();
    }

    // ==========================================================================================
	// IMPLEMENTATIONS - View.OnClickListener

    @Override
	public void onClick(View v) {
        // While the action mode is on, a tap toggles selection like a long press instead of
        // playing.
        if (this.adapter.isActionModeActive()) {
            this.adapter.applyIndicatorCornerRadius(v);
        }
        else if (this.isClickAllowed(v)) {
            PlaylistItem item = (PlaylistItem) v.getTag();
            if (item != null) {
                // Sets playWhenReady and clears videoMode before playItem; with videoMode off,
                // MediaVideoFrame.updateAttachState keeps its frame DETACHED. Any saved sharing
                // data for the item is passed along.
                AudioPlayer.getInstance().playWhenReady = true;
                AudioPlayer.getInstance().videoMode = false;
                AudioPlayer.getInstance().playItem(item, PlaylistLibrary.getSavedSharingData(PlaylistLibrary.getSharingDataKey(item)));
                AudioPlayer.getInstance().navigatePlaylist(this.getContext());
            }
        }
	}
	
	// ==========================================================================================
	// IMPLEMENTATIONS - PlaylistLibrary.Listener
	
	@Override
	public void onItemUpdated(PlaylistItem item) {		
		// The adapter is null until onDataReady has run.
		if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
	}

	@Override
	public void onLibraryChanged() {	
        // Re-evaluates the empty background against the current item count before refreshing the
        // grid.
        ViewUtils.updateVisibility(this.findViewInContent(R.id.downloads_background), PlaylistLibrary.getItems().size() == 0, this.getActivity());
		this.adapter.notifyDataSetChanged();
	}
}
