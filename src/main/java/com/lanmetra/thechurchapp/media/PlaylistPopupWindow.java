/*
 * Shows the AudioPlayer playlist in a modal drop-down list anchored to a view. showAt sets the
 * player's popup flag and onDismiss clears it; MediaControlsLayout reads that flag to keep its
 * controls visible. The adapter is built once, lazily, over the player's playlist list, and
 * refreshPlaylist just notifies it. Tapping a row toggles the current item or plays the chosen
 * index.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.ColorUtils;

import java.util.List;

public class PlaylistPopupWindow extends ListPopupWindow implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
    private Context context;
    private PlaylistAdapter adapter;

    // region -- Construction --
    public PlaylistPopupWindow(Context context, int width, int gravity) {
        super(context);

        this.context = context;

        // The width and gravity given by the caller fix the popup's size and placement.
        setContentWidth(width);
        setDropDownGravity(gravity);

        setAdapter(getPlaylistAdapter());
        setBackgroundDrawable(ContextCompat.getDrawable(TheChurchApp.getInstance(), R.drawable.background_popuplist));
        setModal(true);
        setOnDismissListener(this);
        setOnItemClickListener(this);
    }
    // endregion

    // region Methods
    private PlaylistAdapter getPlaylistAdapter() {
        // Created on first use and reused afterwards, so refreshPlaylist only redraws the same
        // list.
        if(adapter == null) {
            adapter = new PlaylistAdapter(context, AudioPlayer.getInstance().getPlaylist());
        }

        return adapter;
    }

    public void refreshPlaylist() {
        getPlaylistAdapter().notifyDataSetChanged();
    }

    public void showAt(View anchorView) {
        // The flag is set before showing, so the media controls stop auto-hiding while the list is
        // open.
        AudioPlayer.getInstance().setPopupShowing(true);
        setAnchorView(anchorView);
        show();
    }
    // endregion

    // region Adapter
    private class PlaylistAdapter extends ArrayAdapter<PlaylistItem> {
        public PlaylistAdapter(Context context, List<PlaylistItem> items) {
            super(context, R.layout.now_playing_playlist_row, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            // Positions past the end get no view.
            if(position < getCount()) {
                view = convertView;

                if(view == null) {
                    view = ViewUtils.inflate(R.layout.now_playing_playlist_row, null, getContext());
                }

                PlaylistItem item = getItem(position);
                int indexPlaying = AudioPlayer.getInstance().getCurrentIndex();

                // Track numbers are one-based: position 0 shows "1".
                ViewUtils.setText(view, R.id.row_track_number, Integer.toString(position + 1), false);
                ViewUtils.setText(view, R.id.row_track_title, item.title, false);

                boolean active = (position == indexPlaying);
                // Only the row at the player's current index is tinted and shows the playing
                // indicator; every other row hides it.
                if(active) {
                    ViewUtils.setTint(view.findViewById(R.id.row_playing_indicator), ColorUtils.resolveColor(ApplicationInstance.getRootInstance().getTintColor()));
                }
                ViewUtils.setVisible(view.findViewById(R.id.row_playing_indicator), active);
            }

            return view;
        }
    }
    // endregion

    // region PopupWindow.OnDismissListener Interface
    @Override
    public void onDismiss() {
        AudioPlayer.getInstance().setPopupShowing(false);
    }
    // endregion

    // region OnItemClickListener Interface
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position outside the adapter just closes the popup.
        if(position < 0 || position >= getPlaylistAdapter().getCount()) {
            dismiss();
        } else {
            List<PlaylistItem> playlist = AudioPlayer.getInstance().getPlaylist();
            PlaylistItem currentItem = AudioPlayer.getInstance().getCurrentItem();

            if(playlist.size() > position) {
                // Toggle the current item, or play the selected one.
                if(playlist.get(position).matches(currentItem)) {
                    AudioPlayer.getInstance().togglePlayPause();
                } else {
                    AudioPlayer.getInstance().playIndex(position);
                }
            }
        }
    }
    // endregion
}
