/*
 * Top bar for the media screen, holding a cast route menu, an overflow popup menu and a close
 * button that finishes the current activity. Each time the menu opens, showActionMenu rebuilds its
 * item list based on what the current item and player support. refreshMenuItems then sets each
 * item's icon, text and active state from the player. onItemClicked applies a choice, and for
 * toggles refreshes the items in place. Titles are shown only in video mode and, as in
 * MediaInfoView, are re-read only when leaving Idle or entering Preparing.
 */
package com.lanmetra.thechurchapp.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.ActionMenuView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.exoplayer2.j.g;
import com.google.android.exoplayer2.j_2;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cast.CastManager;
import com.lanmetra.util.NetUtil;
import com.lanmetra.widgets.ItemPopupWindow;
import com.lanmetra.widgets.PopupItem;

public class MediaTopControls extends ConstraintLayout implements ItemPopupWindow.ItemClickListener {

    /**
     * Last state read from AudioPlayer. Starting at Idle makes the first updatePlaybackState fill
     * the titles.
     */
    private PlaybackState playbackState = PlaybackState.Idle;
    /**
     * Created on the first menu open and reused afterwards. Its items are cleared and re-added on
     * each open.
     */
    private ItemPopupWindow popupMenu;

    public MediaTopControls(Context context) {
        super(context);
        initViews();
    }

    public MediaTopControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MediaTopControls(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The label names the mode to switch to: video mode offers the switch to audio, and audio mode
     * offers the switch to video.
     */
    private void applyAudioVideoItem(PopupItem menuItem) {
        menuItem.setActive(true);

        boolean isVideo = AudioPlayer.getInstance().videoMode;
        menuItem.setIconResId(isVideo ? R.drawable.icon_actionmenu_switch_audio : R.drawable.icon_actionmenu_switch_video);
        menuItem.setTextResId(isVideo ? R.string.media_actionmenu_switchtoaudio : R.string.media_actionmenu_switchtovideo);
    }

    private void applyCaptionItem(PopupItem menuItem) {
        menuItem.setActive(AudioPlayer.getInstance().isCaptionsOn());
    }

    /**
     * Starts from "download". A completed download shows "downloaded", and a pending or
     * in-progress one shows "downloading". With no current item the defaults stay.
     */
    private void applyDownloadItem(PopupItem menuItem) {
        PlaylistItem currentItem = AudioPlayer.getInstance().getCurrentItem();
        int iconResId = R.drawable.icon_actionmenu_download;
        int textResId = R.string.nowplaying_button_download;


        if (currentItem != null) {
            if (currentItem.isDownloadComplete()) {
                iconResId = R.drawable.icon_actionmenu_downloaded;
                textResId = R.string.nowplaying_button_downloaded;
            } else if (currentItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING ||
                    currentItem.downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS) {
                iconResId = R.drawable.icon_actionmenu_downloading;
                textResId = R.string.nowplaying_button_downloading;
            }
        }

        menuItem.setActive(true);
        menuItem.setIconResId(iconResId);
        menuItem.setTextResId(textResId);
    }

    private void initViews() {
        // The layout is inflated even in the layout editor. Only the cast and player wiring below
        // is skipped there.
        ViewUtils.inflateLayout(R.layout.media_top_controls, this, getContext());

        if (!isInEditMode()) {
            ActionMenuView actionMenuView = findViewById(R.id.media_route_action_menu_view);
            if (actionMenuView != null) {
                CastManager.setUpMediaRouteMenu(actionMenuView.getMenu(), getContext());
            }

            final ImageButton actionMenuButton = (ImageButton) findViewById(R.id.media_action_menu_button);
            if (actionMenuButton != null) {
                actionMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The items are filled before the popup is shown. popupMenu is null here
                        // only if the menu button cannot be found.
                        showActionMenu();

                        if (popupMenu != null) {
                            popupMenu.showAt(v);
                        }
                    }
                });
            }

            ImageButton closeButton = findViewById(R.id.media_close_button);
            if (closeButton != null) {
                closeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Finishes whichever activity the app reports as current, which is not
                        // necessarily this view's context.
                        if (TheChurchApp.getCurrentActivity() != null) {
                            TheChurchApp.getCurrentActivity().finish();
                        }
                    }
                });
            }

            // Because playbackState is still Idle here, the titles are always filled on creation.
            updatePlaybackState();
        }
    }

    /**
     * Active unless repeat is off. REPEAT_ONE gets its own icon and text, while REPEAT_ALL keeps
     * the plain repeat icon with "repeat all" text. The repeat item is added with icon 0, so this
     * is where it gets one.
     */
    private void applyRepeatItem(PopupItem menuItem) {
        AudioPlayer.RepeatMode repeatMode = AudioPlayer.getInstance().getRepeatMode();
        menuItem.setActive(repeatMode != AudioPlayer.RepeatMode.REPEAT_NONE);

        int iconResId = R.drawable.nowplaying_actionmenu_repeat;
        int textResId = R.string.nowplaying_button_repeat;
        if (repeatMode == AudioPlayer.RepeatMode.REPEAT_ONE) {
            iconResId = R.drawable.icon_actionmenu_repeatone;
            textResId = R.string.nowplaying_button_repeat_one;
        } else if (repeatMode == AudioPlayer.RepeatMode.REPEAT_ALL) {
            textResId = R.string.nowplaying_button_repeat_all;
        }

        menuItem.setIconResId(iconResId);
        menuItem.setTextResId(textResId);
    }

    private void showActionMenu() {
        View view = findViewById(R.id.media_action_menu_button);
        if (view == null) {
            return;
        }

        // An existing popup is dismissed and emptied so the list below can be rebuilt for the
        // current item.
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu.clear();

        } else {
            int width = (int) TheChurchApp.getInstance().getResources().getDimension(R.dimen.popuplist_width);

            // create this the first time
            popupMenu = new ItemPopupWindow(getContext(), width, Gravity.END);
            popupMenu.setItemClickListener(this);
            // The negative offset moves the popup up by one button size.
            int verticalOffset = -TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.nowplaying_ui_button_size);
            popupMenu.setVerticalOffset(verticalOffset);
        }

        PlaylistItem currentItem = AudioPlayer.getInstance().getCurrentItem();

        boolean hasBoth = currentItem != null
                && currentItem.getAudioMediaItem() != null && currentItem.getVideoMediaItem() != null;
        // The audio/video switch needs both media variants on the item, plus either local playback
        // or cast support for capability 1.
        if (hasBoth && (AudioPlayer.getInstance().isLocalPlayback() || CastManager.supportsCapability(1))) {
            popupMenu.addItem(new PopupItem(R.id.menuitem_audiovideoswitch, R.string.media_actionmenu_switchtoaudio, R.drawable.icon_actionmenu_switch_audio));
        }

        // Shuffle and repeat are only offered for a playlist with more than one item.
        if (AudioPlayer.getInstance().getPlaylistSize() > 1) {
            popupMenu.addItem(new PopupItem(R.id.menuitem_shuffle, R.string.nowplaying_button_shuffle, R.drawable.nowplaying_actionmenu_shuffle));
            popupMenu.addItem(new PopupItem(R.id.menuitem_repeat, R.string.nowplaying_button_repeat, 0));
        }
        if (AudioPlayer.getInstance().hasActiveCallback()) {
            popupMenu.addItem(new PopupItem(R.id.menuitem_share, R.string.button_share, R.drawable.nowplaying_actionmenu_share));
        }
        if (AudioPlayer.getInstance().isAudioDownloadable()) {
            popupMenu.addItem(new PopupItem(R.id.menuitem_download, R.string.nowplaying_button_download, 0));
        }

        // captions are offered when one of the selected tracks is WebVTT
        boolean hasCaptions = false;
        // A null selection list gives zero iterations. Null entries and null formats are skipped,
        // and the loop stops at the first format whose field equals "text/vtt".
        g trackSelections = AudioPlayer.getInstance().getPlayer().e();
        int trackCount = (trackSelections != null) ? trackSelections.a : 0;
        for (int i = 0; i < trackCount; i++) {
            com.google.android.exoplayer2.j.f trackSelection = trackSelections.a(i);
            j_2 format = (trackSelection != null) ? trackSelection.f() : null;
            if ("text/vtt".equals((format != null) ? format.f : null)) {
                hasCaptions = true;
                break;
            }
        }
        if (hasCaptions) {
            popupMenu.addItem(new PopupItem(R.id.menuitem_closedcaption, R.string.nowplaying_button_closedcaption, R.drawable.icon_actionmenu_closedcaption));
        }

        refreshMenuItems();
    }

    private void applyShuffleItem(PopupItem menuItem) {
        menuItem.setActive(AudioPlayer.getInstance().isShuffle());
    }

    /**
     * Share is always active. Every other known id takes its state from the player through its
     * apply method, and unknown ids are left as they are.
     */
    private void refreshMenuItems() {
        if (popupMenu == null) {
            return;
        }

        for (int i = 0; i < popupMenu.getCount(); i++) {
            PopupItem menuItem = popupMenu.getItem(i);

            switch (menuItem.getId()) {
                case R.id.menuitem_share:
                    menuItem.setActive(true);
                    break;
                case R.id.menuitem_shuffle:
                    applyShuffleItem(menuItem);
                    break;
                case R.id.menuitem_repeat:
                    applyRepeatItem(menuItem);
                    break;
                case R.id.menuitem_audiovideoswitch:
                    applyAudioVideoItem(menuItem);
                    break;
                case R.id.menuitem_download:
                    applyDownloadItem(menuItem);
                    break;
                case R.id.menuitem_closedcaption:
                    applyCaptionItem(menuItem);
                    break;
            }
        }
    }

    /**
     * In audio mode both title and subtitle get null. In video mode they get the current item's
     * title and subtitle.
     */
    private void updateTitles() {
        PlaylistItem currentItem = AudioPlayer.getInstance().getCurrentItem();
        String title = (currentItem != null) ? currentItem.title : null;
        String itemSubtitle = (currentItem != null) ? currentItem.getSubtitle() : null;
        String subtitle = null;

        if (!AudioPlayer.getInstance().videoMode) {
            title = null;
        } else {
            subtitle = itemSubtitle;
        }

        ViewUtils.setTextAndVisibility((TextView) findViewById(R.id.title), title, true);
        ViewUtils.setTextAndVisibility((TextView) findViewById(R.id.subtitle), subtitle, true);
    }

    /**
     * Offline with an item, it shows a toast. An online-only file starts a download. In every
     * other case, including no item or an item already downloading or downloaded, it opens the
     * downloads screen and finishes the hosting activity if the context is one.
     */
    private void onDownloadClicked() {
        PlaylistItem playlistItem = AudioPlayer.getInstance().getCurrentItem();

        if (playlistItem != null && !NetUtil.isOnline()) {
            playlistItem.showToastUnableToDownload();
        } else if (playlistItem != null && playlistItem.downloadState == PlaylistItem.DownloadState.ONLINE_FILE) {
            PlaylistLibrary.downloadItem(playlistItem, AudioPlayer.getInstance().getPlaybackCallback());
        } else {
            NavigationHandler.navigate("mediaDownloads", (String) null, getContext());

            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
        }
    }

    /**
     * Returns true only for shuffle, repeat and captions, which change state and refresh the menu
     * in place. Every other choice returns false.
     */
    @Override
    public boolean onItemClicked(ItemPopupWindow popup, PopupItem item) {
        boolean result = false;

        // After the user has stopped playback, download and share are ignored.
        if (AudioPlayer.getInstance().userStopped) {
            switch (item.getId()) {
                // no downloads and no sharing if media is stopped
                case R.id.menuitem_download:
                    return result;
                case R.id.menuitem_share:
                    return result;
            }
        }

        switch (item.getId()) {
            case R.id.menuitem_share:
                shareMedia();
                break;
            case R.id.menuitem_download:
                onDownloadClicked();
                break;
            case R.id.menuitem_shuffle:
                AudioPlayer.getInstance().setShuffle(!AudioPlayer.getInstance().isShuffle());
                refreshMenuItems();
                result = true;
                break;
            case R.id.menuitem_repeat:
                AudioPlayer.getInstance().toggleRepeat();
                refreshMenuItems();
                result = true;
                break;
            case R.id.menuitem_audiovideoswitch:
                // The audio/video switch is done by reloading the playlist. videoMode is not
                // flipped here.
                AudioPlayer.getInstance().reloadPlaylist();
                break;
            case R.id.menuitem_closedcaption:
                AudioPlayer.getInstance().setCaptionsOn(!AudioPlayer.getInstance().isCaptionsOn());
                refreshMenuItems();
                result = true;
                break;
        }
        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Dismissing on detach keeps the popup from outliving this view.
        if (!isInEditMode() && popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    /**
     * Same rule as MediaInfoView.refresh: titles are re-read only when leaving Idle or entering
     * Preparing.
     */
    public void updatePlaybackState() {
        PlaybackState oldState = playbackState;
        playbackState = AudioPlayer.getInstance().getState();

        if (oldState == PlaybackState.Idle || playbackState == PlaybackState.Preparing) {
            updateTitles();
        }
    }

    public void shareMedia() {
        // Wraps the playback callback's share intent in a chooser titled "Share via" and starts it
        // from this view's context.
        Intent sendIntent = Intent.createChooser(AudioPlayer.getInstance().getPlaybackCallback().createShareIntent(), "Share via");
        getContext().startActivity(sendIntent);
    }
}
