/*
 * Shows downloaded and downloading playlist items as a grid, and lets a long press select items
 * for sharing or deletion. bindRow fills each cell's art, listen and download progress bars, title
 * and subtitle, selection overlay and playing marker. Selection lives in selectedFlags, indexed by
 * each item's position in PlaylistLibrary.getItems(). Long presses toggle it through
 * applyIndicatorCornerRadius, which starts or refreshes a support action mode offering share and
 * delete. A touch in progress holds back notifyDataSetChanged so rows are not rebound under the
 * finger, and clearSelection ends that hold.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.dataObjects.ListDisplayOptions;
import com.lanmetra.thechurchapp.handlers.grid.GridTableAdapter;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BackgroundHelper;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ImageLoader.ArtworkCallback;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageRequests;
import com.lanmetra.widgets.TCAShareActionProvider;

import java.util.List;

public class NowPlayingDownloadsAdapter extends GridTableAdapter<PlaylistItem> implements View.OnLongClickListener, View.OnTouchListener {
    // ==========================================================================================
    // MEMBER VARIABLES

    private boolean touchInProgress = false;

    // ==========================================================================================
    // CON/DESTRUCTION

    public NowPlayingDownloadsAdapter(Context context, AbsListView listView, View.OnClickListener clickHandler, ListDisplayOptions options, ImageRequests loader, List<PlaylistItem> items) {
        super(context, listView, clickHandler, options, loader, items);
        // One flag per item passed in; notifyDataSetChanged reallocates the array when the item
        // count changes.
        this.selectedFlags = new boolean[items.size()];
    }

    // ==========================================================================================
    // PRIVATE METHODS

    private void loadImage(int imageViewId, View itemView, String imageUrl, ArtworkCallback callback, boolean applyNow) {
        // With applyNow false the view is only cleared and shown, with no load started. With
        // applyNow true it loads only when a URL exists and the view does not already show it. A
        // null URL then goes to the callback's failure path, and an already loaded URL is left
        // alone.
        final ImageView imageView = (ImageView) itemView.findViewById(imageViewId);
        if (imageView != null) {
            if (!applyNow || (imageUrl != null && !ImageLoader.isImageLoaded(imageView, imageUrl))) {
                imageView.setImageBitmap(null);
                imageView.setTag(null);
                imageView.setVisibility(View.VISIBLE);

                if (applyNow) {
                    ImageLoader.loadImage(imageView, imageUrl, true, true, callback);
                }
            }
            else if (imageUrl == null && callback != null) {
                callback.onImageFailed(imageView);
            }
        }
    }

    private void updateSelectionBackground(View itemView, PlaylistItem item) {
        final View overlayView = itemView.findViewById(R.id.grid_item_overlay);
        // Selection is looked up by library position, not adapter position; an item missing from
        // the library (index -1) shows as unselected.
        final int index = PlaylistLibrary.getItems().indexOf(item);
        final boolean selected = (index >= 0) ? this.selectedFlags[index] : false;

        if (overlayView != null) {
            // Resource id 0 removes the background, so unselected rows show no overlay color.
            overlayView.setBackgroundResource(selected ? R.color.now_playing_downloads_item_background_selected : 0);
        }
    }

    private void bindAlbumArt(View itemView, PlaylistItem item, boolean downloadInProgress) {
        // resize album art imageview
        BackgroundHelper.applySize(this.displayOptions, itemView.findViewById(R.id.item_albumart), super.getCellWidth(), super.getCellWidth());

        // bind background image
        String url = NetUtil.urlToStringOr(item.getAlbumArtUrl(), null);
        // When the album art URL is missing or invalid, the item's album art source is used
        // instead.
        if (!ImageLoader.isValidUrl(url)) {
            url = item.getAlbumArtSource();
        }
        // The background image always loads. The album art itself loads only once the download is
        // complete; during a download loadImage just clears and shows it.
        this.loadImage(R.id.item_albumart_background, itemView, url, this.createLoadedImageCallback(), true);

        // bind album art
        this.loadImage(R.id.item_albumart, itemView, url, this.computeTextSizes(), !downloadInProgress);

        View backgroundView = itemView.findViewById(R.id.item_albumart_background);
        if (backgroundView != null) {
            backgroundView.setBackgroundColor(ColorUtils.toColorInt(ApplicationInstance.getThemePalette().block));
        }

        ViewUtils.setVisible(itemView.findViewById(R.id.item_newitem_indicator), item.isNew());
    }

    private void updatePlayingIndicator(View itemView, PlaylistItem item) {
        // Marks only the row whose item matches AudioPlayer's current item; a null item never
        // matches.
        boolean isPlayingItem = item != null && item.matches(AudioPlayer.getInstance().getCurrentItem());
        itemView.findViewById(R.id.item_playing_indicator).setVisibility(isPlayingItem ? View.VISIBLE : View.GONE);
    }

    private void bindProgress(View itemView, PlaylistItem item, boolean downloadInProgress) {
        ProgressBar listenProgressBar = (ProgressBar) itemView.findViewById(R.id.item_listen_progress);
        ProgressBar loadProgressBar = (ProgressBar) itemView.findViewById(R.id.item_loaded_progress);

        // The listen bar appears only once the item has a saved position above zero.
        ViewUtils.setVisible(listenProgressBar, item.lastPlayedPosition > 0);
        ViewUtils.setVisible(loadProgressBar, downloadInProgress);

        // The maximum converts the duration from seconds to milliseconds, e.g. 185.5 gives 185500;
        // with no active media item it is 0.
        listenProgressBar.setMax(Math.max((item.getActiveMediaItem() != null) ? (int) (item.getActiveMediaItem().duration * 1000.0) : 0, 0));
        listenProgressBar.setProgress(Math.max(item.lastPlayedPosition, 0));

        // The download bar runs directly in bytes, completed against total.
        loadProgressBar.setMax((int) item.downloadTotalBytes);
        loadProgressBar.setProgress((int) item.downloadBytesComplete);
    }

    private void bindTitleAndSubtitle(View itemView, PlaylistItem item, boolean downloadInProgress) {
        // bind title
        ViewUtils.setChildText(itemView, R.id.item_title, item.title, false);

        // check download state and show appropriate subtitle
        int colorId;
        if (downloadInProgress) {
            String subtitle = null, duration = null;

            if (item.downloadTotalBytes > 0) {
                // Sizes use 1048576 bytes per MB with one decimal, e.g. 5242880 of 10485760 bytes
                // gives "5.0/10.0 MB". With no known total the subtitle stays null.
                subtitle = String.format("%.1f/%.1f MB", (item.downloadBytesComplete / 1048576f), (item.downloadTotalBytes / 1048576f));
            }

            // Remaining time wins over the failure text; a failed download shows its message only
            // when no time remains.
            if (item.downloadTimeRemaining > 0) {
                duration = String.format("%s remaining", FormatUtil.formatDuration((int) item.downloadTimeRemaining, true));
            }
            else if (item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_FAILED) {
                duration = this.getContext().getResources().getString(R.string.download_failed);
            }

            ViewUtils.setChildText(itemView, R.id.item_subtitle, subtitle, true);
            ViewUtils.setChildText(itemView, R.id.item_duration, duration, true);

            // Downloading rows use the alternate title color; finished rows use the normal title
            // color.
            colorId = R.color.now_playing_downloads_item_alt;
        }
        else {
            // For finished rows, e.g. a 62.0 s item gives 62000 ms to format. A zero duration or
            // no active media item passes null, leaving the duration text empty.
            int duration = (item.getActiveMediaItem() != null) ? (int) (item.getActiveMediaItem().duration * 1000.0) : 0;
            ViewUtils.setChildText(itemView, R.id.item_subtitle, item.getSubtitle(), true);
            ViewUtils.setChildText(itemView, R.id.item_duration, (duration > 0) ? FormatUtil.formatDuration(duration, true) : null, true);

            colorId = R.color.now_playing_downloads_item_title;
        }

        final TextView titleView = (TextView) itemView.findViewById(R.id.item_title);
        titleView.setTextColor(ContextCompat.getColor(TheChurchApp.getInstance(), colorId));
    }

    // ==========================================================================================
    // HANDLER LOGIC

    private ArtworkCallback computeTextSizes() {
        // Album art callback: success does nothing, and failure clears the image and hides the
        // view with INVISIBLE so it still takes its space.
        return new ArtworkCallback() {
            @Override
            public void onImageLoaded(ImageView imageView, boolean isDelayed) {
            }

            @Override
            public void onImageFailed(ImageView imageView) {
                if (imageView != null) {
                    imageView.setImageBitmap(null);
                    imageView.setTag(null);
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        };
    }

    private ArtworkCallback createLoadedImageCallback() {
        return new ArtworkCallback() {
            @Override
            public void onImageLoaded(ImageView imageView, boolean isDelayed) {
                // A loaded background image shows its parent and drops the placeholder color.
                if (imageView != null) {
                    BackgroundHelper.setVisibility((View) imageView.getParent(), View.VISIBLE);
                    imageView.setBackgroundResource(0);
                }
            }

            @Override
            public void onImageFailed(ImageView imageView) {
                // On failure the parent is still shown, and the theme block color fills in for the
                // missing image.
                if (imageView != null) {
                    BackgroundHelper.setVisibility((View) imageView.getParent(), View.VISIBLE);
                    imageView.setBackgroundColor(ColorUtils.toColorInt(ApplicationInstance.getThemePalette().block));
                    imageView.setImageBitmap(null);
                    imageView.setTag(null);
                }
            }
        };
    }

    // ==========================================================================================
    // OVERIDDEN VIRTUAL METHODS

    @Override
    protected View startAnimationAt(int position) {
        final View view = super.startAnimationAt(position);

        // Both art views are sized square to the base cell width, and the background gets the
        // theme block color, matching bindAlbumArt.
        this.setChildSize(view, R.id.item_albumart, super.getCellWidth(), super.getCellWidth());
        this.setChildSize(view, R.id.item_albumart_background, super.getCellWidth(), super.getCellWidth());

        View backgroundView = view.findViewById(R.id.item_albumart_background);
        if (backgroundView != null) {
            backgroundView.setBackgroundColor(ColorUtils.toColorInt(ApplicationInstance.getThemePalette().block));
        }

        return view;
    }

    @Override
    protected void bindRow(int position, View itemView, PlaylistItem item) {
        // Empty cells keep the overlay INVISIBLE rather than GONE, so it still holds its space.
        itemView.findViewById(R.id.grid_item_overlay).setVisibility((item == null) ? View.INVISIBLE : View.VISIBLE);
        // The tag carries the item so click, long press and selection code can read it back from
        // the view.
        itemView.setTag(item);

        if (item != null) {
            // Any state other than DOWNLOAD_COMPLETE, including DOWNLOAD_FAILED, counts as in
            // progress here.
            boolean downloadInProgress = item.downloadState != PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;

            itemView.setOnLongClickListener(this);
            itemView.setOnTouchListener(this);

            this.bindAlbumArt(itemView, item, downloadInProgress);
            this.bindProgress(itemView, item, downloadInProgress);
            this.bindTitleAndSubtitle(itemView, item, downloadInProgress);

            this.updateSelectionBackground(itemView, item);
            this.updatePlayingIndicator(itemView, item);
        }
        else {
            // Empty cells drop both listeners, so a reused view cannot toggle selection for its
            // former item.
            itemView.setOnLongClickListener(null);
            itemView.setOnTouchListener(null);
        }
    }

    public void applyIndicatorCornerRadius(View itemView) {
        // Toggles the tapped item's flag. While at least one item stays selected, it starts the
        // action mode if none exists and the context is a FragmentHostActivity, or invalidates the
        // running one so its title and share item are rebuilt. Deselecting the last item calls
        // clearSelection. Items not in the library or past the flag array are ignored.
        if (itemView != null && itemView.getTag() != null) {
            PlaylistItem item = (PlaylistItem) itemView.getTag();
            int index = PlaylistLibrary.getItems().indexOf(item);
            if (index >= 0 && index < this.selectedFlags.length) {
                this.selectedFlags[index] = !this.selectedFlags[index];
                this.updateSelectionBackground(itemView, item);

                if (super.countSelected() > 0) {
                    if (actionMode == null && this.getContext() instanceof FragmentHostActivity) {
                        actionMode = ((FragmentHostActivity) this.getContext()).startSupportActionMode(new ActionModeCallback(this));
                    }
                    else if (actionMode != null) {
                        actionMode.invalidate();
                    }
                }
                else {
                    this.clearSelection();
                }
            }
        }
    }

    // ==========================================================================================
    // OVERIDDEN METHODS

    @Override
    protected int getItemLayoutId() {
        return R.layout.now_playing_downloads_item;
    }

    @Override
    protected int getCellWidth() {
        // Widens the base width by the content margin on both sides, e.g. base 200 and margin 8
        // gives 216.
        return super.getCellWidth() + this.getDimension(R.dimen.nowplaying_downloads_item_content_margin) * 2;
    }

    @Override
    protected int getCellHeight() {
        // Height is the widened width plus a fixed extra, e.g. 216 + 60 = 276.
        return this.getCellWidth() + this.getDimension(R.dimen.nowplaying_downloads_item_fixed_height);
    }

    /**
     * Deletes every selected item. selectedFlags must be at least as long as the library list,
     * because the loop indexes it by library position.
     */
    public void computeLayout() {
        List<PlaylistItem> items = PlaylistLibrary.getItems();
        int numRemoved = 0;
        PlaylistItem lastRemovedItem = null;

        for (int i=0; i<items.size(); ++i) {
            if (this.selectedFlags[i]) {
                lastRemovedItem = items.get(i);
                // Items are only marked DELETED here; the removal itself is left to
                // purgeDeletedItems below.
                lastRemovedItem.downloadState = PlaylistItem.DownloadState.DELETED;
                ++numRemoved;
            }
        }

        PlaylistLibrary.purgeDeletedItems();

        final Resources resources = this.getContext().getResources();
        String toastMessage = null;
        // Exactly one removal names its title; e.g. three removals put the count 3 in the plural
        // message; zero removals show no toast.
        if (numRemoved == 1) {
            toastMessage = String.format(resources.getString(R.string.nowplaying_downloads_delete_one), lastRemovedItem.title);
        }
        else if (numRemoved > 1) {
            toastMessage = String.format(resources.getString(R.string.nowplaying_downloads_delete_multiple), numRemoved);
        }

        if (toastMessage != null) {
            Toast.makeText(this.getContext(), toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void clearSelection() {
        this.touchInProgress = false;
        super.clearSelection();
    }

    @Override
    public void notifyDataSetChanged() {
        // While a finger is down the refresh is skipped, not queued; the first call after the
        // touch ends does the work.
        if (!this.touchInProgress) {
            // A count change means flag positions no longer line up with items, so the flags are
            // rebuilt and the selection cleared.
            if (this.selectedFlags.length != this.getItemCount()) {
                this.selectedFlags = new boolean[this.getItemCount()];
                this.clearSelection();
            }
            super.notifyDataSetChanged();
        }
    }
    // ==========================================================================================
    // IMPLEMENTATIONS - View.OnLongClickListener

    @Override
    public boolean onLongClick(View v) {
        this.applyIndicatorCornerRadius(v);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            this.touchInProgress = true;
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            this.touchInProgress = false;
        }

        // Returning false lets the row's normal click and long-click handling go on.
        return false;
    }

    // ==========================================================================================
    // HELPER CLASSES

    private class ActionModeCallback implements ActionMode.Callback {
        private NowPlayingDownloadsAdapter adapter;

        public ActionModeCallback(NowPlayingDownloadsAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.nowplaying_downloads_editmode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            final MenuItem shareItem = menu.findItem(R.id.menuitem_share);
            final int numSelected = this.adapter.countSelected();
            boolean shareVisible = false;

            // Sharing is offered only with exactly one selection whose saved sharing data has
            // content. The loop finds that one set flag; any other count keeps the share item
            // hidden.
            if (numSelected == 1) {
                for (int i = 0; i<selectedFlags.length; ++i) {
                    if (selectedFlags[i]) {
                        final String sharingKey = PlaylistLibrary.getSharingDataKey(PlaylistLibrary.getItems().get(i));
                        final SharingData sharingData = PlaylistLibrary.getSavedSharingData(sharingKey);
                        shareVisible = (sharingData != null && sharingData.hasContent());

                        if (shareVisible) {
                            TCAShareActionProvider.setupMenuItem(NowPlayingDownloadsAdapter.this.getContext(), shareItem, sharingData, null);
                        }
                    }
                }
            }

            shareItem.setVisible(shareVisible);

            // Shows the count, e.g. "3 Selected".
            String title = String.format("%d Selected", numSelected);
            mode.setTitle(title);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = true;
            switch (item.getItemId()) {
                case R.id.menuitem_delete:
                    // Delete runs computeLayout, which marks the selected items deleted, purges
                    // them and shows a toast.
                    this.adapter.computeLayout();
                    break;

                default:
                    result = false;
            }

            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // However the action mode closes, the selection is cleared with it.
            this.adapter.clearSelection();
        }
    }
}
