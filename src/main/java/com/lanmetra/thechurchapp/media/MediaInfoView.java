/*
 * Shows the current track's title and subtitle, or the cast device name and icon while playback is
 * remote, in a data-bound layout tied to the shared AudioPlayer. Construction inflates the layout
 * and binds the player as a layout variable. It then calls refresh, which outside callers also
 * use. refresh updates the embedded album view and re-reads the text only on certain playback
 * state changes, which it detects by comparing against the last state it saw.
 */
package com.lanmetra.thechurchapp.media;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cast.CastManager;

public class MediaInfoView extends ConstraintLayout {

    /**
     * Last state read from AudioPlayer. It starts as Idle so that the first refresh always fills
     * in the track text.
     */
    private PlaybackState playbackState = PlaybackState.Idle;
    private ViewDataBinding binding;

    public MediaInfoView(Context context) {
        super(context);
        init();
    }

    public MediaInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor there is no player to bind, so the layout is inflated without data
        // binding.
        if (isInEditMode()) {
            ViewUtils.inflateLayout(R.layout.media_info_view, this, getContext());
        } else {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            binding = DataBindingUtil.inflate(inflater, R.layout.media_info_view, this, true);

            // bind the player instance as the layout's variable
            binding.setVariable(7, AudioPlayer.getInstance());

            ViewUtils.applyMarginPercent(binding, R.dimen.sdw_margin_percent_default);

            // Both clipping flags are turned off so child views can draw outside this layout's
            // bounds and padding.
            setClipChildren(false);
            setClipToPadding(false);
            // Because playbackState is still Idle here, this first refresh always calls
            // updateTrackInfo.
            refresh();
        }
    }

    /**
     * Reads the current item's title and subtitle, using null for both when there is no item. When
     * playback is not local and a cast device name is available, that name replaces the subtitle
     * and the connected-cast drawable is used as its icon.
     */
    private void updateTrackInfo() {

        PlaylistItem currentItem = AudioPlayer.getInstance().getCurrentItem();
        String title = (currentItem != null) ? currentItem.title : null;
        ViewUtils.setTextAndVisibility((TextView) findViewById(R.id.title), title, true);

        String subtitle = (currentItem != null) ? currentItem.getSubtitle() : null;
        Drawable castIcon = null;
        if (!AudioPlayer.getInstance().isLocalPlayback() && CastManager.getConnectedDeviceName() != null) {
            subtitle = CastManager.getConnectedDeviceName();
            castIcon = ContextCompat.getDrawable(TheChurchApp.getInstance(), R.drawable.ic_mr_button_connected_30_dark);
        }

        Button subtitleView = (Button) findViewById(R.id.subtitle);
        if (subtitleView != null) {
            // A null castIcon clears any icon set earlier, so switching back to local playback
            // removes it.
            subtitleView.setCompoundDrawablesWithIntrinsicBounds(castIcon, null, null, null);
        }
        ViewUtils.setTextAndVisibility(subtitleView, subtitle, true);
    }

    /**
     * Refreshes the album view on every call. The track text changes only when leaving Idle or
     * entering Preparing: Idle→Playing and Paused→Preparing update it, but Playing→Paused does
     * not.
     */
    public void refresh() {
        MediaAlbumView albumView = (MediaAlbumView) findViewById(R.id.album_view);
        if (albumView != null) {
            albumView.refresh();
        }

        PlaybackState oldState = playbackState;
        playbackState = AudioPlayer.getInstance().getState();

        if (oldState == PlaybackState.Idle || playbackState == PlaybackState.Preparing) {
            updateTrackInfo();
        }
    }
}
