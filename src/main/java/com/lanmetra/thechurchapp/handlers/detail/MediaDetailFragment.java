/*
 * Shows one media entry's detail screen: poster artwork, title and description text, a share menu,
 * sharing view, navigation buttons, a listen/download button and a video play overlay. Content is
 * built in onDataReady from the MediaDetailHandler passed to the constructor, in a fixed order
 * because later steps read layout params and playlist data set up by earlier ones. While the view
 * exists the fragment is registered as a PlaylistLibrary listener, so library changes update the
 * download icon. Playback goes through the AudioPlayer singleton, and starting a download animates
 * a copy of the poster inside a transparent dialog that dismisses itself when the animation ends.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.handlers.sharing.SharingView;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.BackgroundHelper;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageLoader;
import com.lanmetra.util.NetUtil;
import com.lanmetra.widgets.TCAShareActionProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PlaylistLibrary.Listener only to keep the download icon of the shown item in step
 * with the library's download state.
 */
public class MediaDetailFragment extends HandlerFragment implements PlaylistLibrary.Listener {

    /**
     * The transparent overlay dialog from showAnimatedDialog; each download click replaces it, and
     * the animation's end listener dismisses whichever dialog is stored here.
     */
    private Dialog dialog = null;
    private PlaylistItem playlistItem = null;

    /**
     * Supplies every piece of displayed data; setupShareMenu is the only method that checks it for
     * null, and all other methods dereference it directly.
     */
    private MediaDetailHandler mediaDetailHandler = null;

    public MediaDetailFragment() {
        super();
    }

    /**
     * Android re-creates fragments through the no-argument constructor, which leaves mediaDetailHandler
     * null. Only this constructor sets it.
     */
    @SuppressLint("ValidFragment")
    public MediaDetailFragment(MediaDetailHandler handler) {
        super(handler);
        mediaDetailHandler = handler;
    }

    // ======================================================================================
    // BUILT-IN ACTIVITY EVENTS
    // ======================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        setRootBackgroundColor(ColorUtils.toColorInt(ApplicationInstance.getThemePalette().primary));
        // Registering here and removing in onDestroyView means library callbacks arrive only while
        // the content views that updateDownloadIcon looks up exist.
        PlaylistLibrary.addListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the library's copy of the item so the icon matches the current download state
        // when the fragment comes back to the foreground.
        refreshDownloadIcon();
    }

    @Override
    public void onDestroyView() {
        PlaylistLibrary.removeListener(this);
        super.onDestroyView();
    }

    // ======================================================================================
    // IMPLEMENT PlaylistLibrary.Listener
    // ======================================================================================

    @Override
    public void onLibraryChanged() {
        PlaylistItem playlistItem = mediaDetailHandler.getPlaylistItem();
        if(playlistItem!=null) {
            // The handler's item is swapped for the library's stored copy, because that copy
            // carries the current downloadState that the icon is chosen from.
            playlistItem = PlaylistLibrary.getItem(playlistItem);
            updateDownloadIcon(playlistItem);
        }
    }

    @Override
    public void onItemUpdated(PlaylistItem playlistItem) {
        // Updates for other items are ignored; only the item shown by mediaDetailHandler changes the icon.
        if(playlistItem.matches(mediaDetailHandler.getPlaylistItem())) {
            updateDownloadIcon(playlistItem);
        }
    }

    // ======================================================================================
    // PUBLIC METHODS
    // ======================================================================================

    @Override
    public int getContentLayout() {
        return R.layout.detail;
    }

    @Override
    public void onUserVisibilityChanged(boolean visible) {
        super.onUserVisibilityChanged(visible);

        if(visible) {
            refreshDownloadIcon();
        }
    }

    public void setVideoOverlayVisible(boolean visible) {
        // A hidden overlay becomes INVISIBLE rather than GONE, so the poster area keeps its
        // layout.
        ViewUtils.setVisibility(findViewInContent(R.id.video_play_button_overlay), visible, View.INVISIBLE, false);
    }

    @Override
    public void onDataReady() {

        // On phones only, the activity's requested orientation is set to the value returned by
        // getPriority().
        if( !ScreenUtils.isTablet() )
        {
            getActivity().setRequestedOrientation( getPriority() );
        }

        // The playlist is initialised before the steps below that read the playlist item and
        // playlist from mediaDetailHandler.
        mediaDetailHandler.initializePlaylist();

        // layoutPosterContainer must run before loadPosterImage, which reads the container's width
        // and height back from its layout params to size the images it requests.
        layoutPosterContainer();
        loadPosterImage();
        setupVideoOverlay();
        setupShareMenu();
        bindDetailText();
        updateDividerVisibility();
        setupSharing();
        setupButtons();

        setActivityTitle( mediaDetailHandler.getHeaderTitle() );

        // Rebuilds the options menu now that the handler's data is in place.
        invalidateOptionsMenu();

        showContent();
    }

    // ======================================================================================
    // PRIVATE METHODS
    // ======================================================================================

    private void layoutPosterContainer() {

        ViewGroup container = (ViewGroup) findViewInContent(R.id.detail_poster_container);

        if (container != null) {
            // set a width
            int width = (int) (ScreenUtils.getDisplayMetrics().widthPixels * AppUtil.getResourceFloat(R.id.detail_poster_width_ratio));

            // compute height based on a 16:9 aspect ratio
            int height = (int) (width * 0.5625F);
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.width = width;
            params.height = height;
            container.setLayoutParams(params);

            int containerColor = ColorUtils.toColorInt(ApplicationInstance.getThemePalette().block);
            container.setBackgroundColor(containerColor);

            // clear the spacer's margins if not using fullscreen ActionBar
            ViewGroup spacer = (ViewGroup) findViewInContent(R.id.action_bar_spacer);
            // The spacer keeps its layout margins only inside a FullscreenFragmentActivity; in
            // other activities they are zeroed.
            if (spacer != null && !(getActivity() instanceof FullscreenFragmentActivity))
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) spacer.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                spacer.setLayoutParams(lp);
            }
        }
    }

    private void loadPosterImage() {

        int w;
        int h;

        // compute poster image dimensions
        ViewGroup container = (ViewGroup) findViewInContent(R.id.detail_poster_container);
        if (container != null) {
            // These are the explicit sizes written by layoutPosterContainer, so the background and
            // poster are requested at the container's size.
            ViewGroup.LayoutParams lp = container.getLayoutParams();
            w = lp.width;
            h = lp.height;
        } else {
            // no container, use screen dims
            w = h = ScreenUtils.getScreenDimension();
        }


        // The background is loaded behind the whole content view at the same size as the poster.
        BackgroundHelper.loadBackground(ImageLoader.with(this), contentView, w, h);

        ImageView poster = (ImageView) findViewInContent(R.id.detail_artwork);
        if (poster != null) {
            URL imageUrl = mediaDetailHandler.getImageUrl(false, w);
            if (imageUrl != null) {
                // The poster is centre-cropped into the ImageView and fades in over 400 ms.
                ImageLoader.with(this).load(imageUrl.toString()).centerCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(400)).into(poster);
            }
        }
    }

    private void setupVideoOverlay() {

        // video overlay only for video handlers
        if (mediaDetailHandler.hasVideo()) {
            setVideoOverlayVisible(true);

            // support clicking to play video
            ImageButton overlay = (ImageButton) findViewInContent(R.id.video_play_button_overlay);
            if (overlay != null) {
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if( isPlayerAvailable() )
                        {
                            // The player's live playlist is preferred; the saved playlist is
                            // loaded only when the live one has no items.
                            List<PlaylistItem> currentPlaylist = getPlayer().getPlaylist();
                            if(!StringUtils2.hasItems(currentPlaylist))
                            {
                                currentPlaylist = getPlayer().loadSavedPlaylist();
                            }

                            // use handler's playlist if it was different from the current playlist
                            ArrayList<PlaylistItem> desiredPlaylist = mediaDetailHandler.getPlaylist();
                            List<PlaylistItem> newPlaylist;
                            // When comparePlaylist reports a match, the player's own list is kept
                            // and the handler's list is not passed in.
                            if (PlaylistUtil.comparePlaylist(desiredPlaylist,currentPlaylist))
                            {
                                newPlaylist = currentPlaylist;
                            }
                            else
                            {
                                newPlaylist = desiredPlaylist;
                            }

                            // tell the player to start playing when ready, then start playing
                            getPlayer().playWhenReady = true;
                            getPlayer().playbackCallback = mediaDetailHandler.sharingData;
                            getPlayer().playPlaylist(newPlaylist, 0, true);

                            // navigate to media player
                            getPlayer().navigatePlaylist(getActivity());
                        }
                    }
                });

            }
        }
    }

    private void setupShareMenu() {
        SharingData sharingData;
        ActionMenuView shareActionMenuView = (ActionMenuView) findViewInContent(R.id.detail_share_action_menu_view);

        // Sharing data stays null when there is no handler, which also hides the share menu below.
        if (mediaDetailHandler != null) {
            sharingData = mediaDetailHandler.sharingData;
        } else {
            sharingData = null;
        }

        if (shareActionMenuView != null) {
            shareActionMenuView.setPopupTheme(android.support.v7.appcompat.R.style.ThemeOverlay_AppCompat_Light);

            // The share menu is filled from sharingData, which may be null at this point.
            TCAShareActionProvider.setup(getActivity(), shareActionMenuView.getMenu(), sharingData, null);

            MenuItem item = shareActionMenuView.getMenu().findItem(R.id.menuitem_share);
            if (item != null) {
                // Wrapping and mutating gives this menu item its own drawable state, so the tint
                // applied next does not change other users of the same icon.
                Drawable actionIcon = DrawableCompat.wrap(item.getIcon()).mutate();
                DrawableCompat.setTint(actionIcon, ColorUtils.toColorInt(ApplicationInstance.getThemePalette().secondaryAccent));
                item.setIcon(actionIcon);
            }
        }

        // The share menu is hidden when there is no mediaDetailHandler, no sharing data, or sharing data
        // without content.
        boolean shareButtonEnabled = sharingData != null && sharingData.hasContent();
        ViewUtils.setVisible(shareActionMenuView, shareButtonEnabled);
    }

    private void bindDetailText() {
        ColorPalette palette = ApplicationInstance.getThemePalette();

        ViewUtils.setChildText(getView(), R.id.detail_title, mediaDetailHandler.title, true);
        ViewUtils.setChildTextColor(getView(), R.id.detail_title, palette.primaryAccent);

        ViewUtils.setChildText(getView(), R.id.detail_subtitle, mediaDetailHandler.subtitle, true);
        ViewUtils.setChildTextColor(getView(), R.id.detail_subtitle, palette.secondaryAccent);

        // Extra subtitles 0, 1 and 2 fill the three alt views in that order.
        ViewUtils.setChildText(getView(), R.id.detail_alt1, mediaDetailHandler.getExtraSubtitle(0), true);
        ViewUtils.setChildTextColor(getView(), R.id.detail_alt1, palette.secondaryAccent);
        ViewUtils.setChildText(getView(), R.id.detail_alt2, mediaDetailHandler.getExtraSubtitle(1), true);
        ViewUtils.setChildTextColor(getView(), R.id.detail_alt2, palette.secondaryAccent);
        ViewUtils.setChildText(getView(), R.id.detail_alt3, mediaDetailHandler.getExtraSubtitle(2), true);
        ViewUtils.setChildTextColor(getView(), R.id.detail_alt3, palette.secondaryAccent);

        // The description is the only field set as formatted text.
        ViewUtils.setChildFormattedText(getView(), R.id.detail_description, mediaDetailHandler.description, false);
        ViewUtils.setChildTextColor(getView(), R.id.detail_description, palette.secondaryAccent);
    }

    private void updateDividerVisibility() {
        View divider = findViewInContent(R.id.detail_divider);

        int color = ColorUtils.toColorInt(ApplicationInstance.getThemePalette().block);
        if (divider != null) {
            divider.setBackgroundColor(color);
        }

        ViewGroup buttonContainer = (ViewGroup) findViewInContent(R.id.button_container);

        if (divider != null && buttonContainer != null) {

            boolean hideButtonContainer = false;

            // The button container can be hidden only when all of these hold: no sharing or
            // action-sheet data exists, a description exists, there is no audio and group 0 has no
            // buttons.
            if( ( mediaDetailHandler.sharing == null || mediaDetailHandler.hasActionSheetData() ) && mediaDetailHandler.description != null && !mediaDetailHandler.hasAudio() && !mediaDetailHandler.hasButtons(0) )
            {
                // Phones and tablets not in portrait always hide it; a portrait tablet hides it
                // only if group 1 also has no buttons, so e.g. a portrait tablet with post buttons
                // keeps the container visible.
                if(!ScreenUtils.isTablet() || getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT)
                {
                    hideButtonContainer = true;
                }
                else if(!mediaDetailHandler.hasButtons(1))
                {
                    hideButtonContainer = true;
                }

                if(hideButtonContainer)
                {
                    // Nothing here sets the container back to visible, and the divider is shown
                    // only when the container is hidden.
                    buttonContainer.setVisibility(View.GONE);
                    divider.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void setupSharing() {
        SharingView sharingView = (SharingView) getView().findViewById(R.id.detail_sharing);
        if (sharingView != null) {

            // The sharing view is hidden when action-sheet data exists, so sharing shows in only
            // one place, or when there is nothing to share.
            if( mediaDetailHandler.hasActionSheetData() || mediaDetailHandler.sharing == null )
            {
                sharingView.setVisibility(View.GONE);
            }
            else
            {
                sharingView.setSharing(mediaDetailHandler.sharing);
                sharingView.setStyle(0);
                sharingView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupButtons() {
        // mediaDetailHandler.getPlaylistItem() must be non-null here, because it is dereferenced directly.
        ViewGroup listenButton = createListenButton(mediaDetailHandler.hasAudio(), mediaDetailHandler.getPlaylistItem().isDownloadable());
        GridLayout pre = (GridLayout) getView().findViewById(R.id.detail_pre_buttons);
        GridLayout post = (GridLayout) getView().findViewById(R.id.detail_post_buttons);

        int buttonHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.button_height);
        int topMargin = getActivity().getResources().getDimensionPixelSize(R.dimen.button_top_margin);

        // Group 0 buttons go into the pre grid, after the listen button; group 1 buttons go into
        // the post grid, which gets no listen button.
        addButtons(pre, mediaDetailHandler.getButtons(0), buttonHeight, topMargin, listenButton);
        addButtons(post, mediaDetailHandler.getButtons(1), buttonHeight, topMargin, null);

        // Runs after the listen button is inflated, because the download icon view exists only in
        // the with-download layout; refreshDownloadIcon does nothing when that view is absent.
        refreshDownloadIcon();
    }

    /**
     * Chooses between two layouts: with a separate download cap when the item is downloadable, or
     * a plain listen button otherwise.
     */
    private ViewGroup createListenButton(boolean isAudio, boolean isDownloadable) {
        ViewGroup result = null;
        if (isAudio) {
            ColorPalette palette = ApplicationInstance.getThemePalette();
            if (isDownloadable) {
                result = (ViewGroup) ViewUtils.inflate(R.layout.button_listen_with_download, null, getActivity());
                // The download cap exists only in the with-download layout and starts
                // onDownloadClicked.
                View download = result.findViewById(R.id.detail_play_audio_button_action_cap);
                ViewUtils.tintBackground(download, palette.block);
                download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDownloadClicked();
                    }
                });
            } else {
                result = (ViewGroup) ViewUtils.inflate(R.layout.button_listen_no_download, null, getActivity());
            }

            // setup main button
            View main = result.findViewById(R.id.detail_play_audio_button_action_main);
            main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudio();
                }
            });
            ViewUtils.tintBackground(main, palette.block);

            // setup imageview/textview
            View listenView = result.findViewById(R.id.button_listen_imageview);
            ViewUtils.tintBackground(listenView, palette.primaryAccent);
            ViewUtils.setChildTextColor(result, R.id.button_listen_textview, palette.primaryAccent);
        }
        return result;
    }

    private void addButtons(GridLayout grid, List<NavigationItem> navigationItems, int height, int topMargin, ViewGroup listenButton) {
        if (grid != null) {

            // Buttons are added only to an empty grid, so running onDataReady again on the same
            // view does not duplicate them.
            if (grid.getChildCount() == 0) {

                // For grids without exactly two columns this is -1, which equals
                // ViewGroup.LayoutParams.MATCH_PARENT once it is assigned as a width.
                int width = computeButtonWidth(grid);

                if (listenButton != null) {
                    // Add the listen button first
                    addToGrid(listenButton, grid, width, height, topMargin);
                }

                if (navigationItems != null) {
                    for (final NavigationItem navigationItem : navigationItems) {
                        // don't display any inactive buttons
                        if (navigationItem.hideItem()) {
                            continue;
                        }

                        Button btn = (Button) ViewUtils.inflate(R.layout.button, null, getActivity());

                        ViewUtils.tintBackground(btn, ApplicationInstance.getThemePalette().block);
                        ViewUtils.setTextColor(btn, ApplicationInstance.getThemePalette().primaryAccent);

                        btn.setText(navigationItem.getName());
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The navigation target is read at click time from the item
                                // captured in the final loop variable.
                                NavigationHandler.navigateOrShowError(navigationItem.getNavigationHandler(), getActivity());
                            }
                        });

                        addToGrid(btn, grid, width, height, topMargin);
                    }
                }
            }
        }
    }

    /**
     * Splits the button grid's width between two columns after removing the scaled column spacing.
     * Example: screen 1080 px, ratio 0.9 gives 972 px; with 24 px of scaled spacing each button is
     * (972 − 24) / 2 = 474 px.
     */
    private int computeButtonWidth( GridLayout pGrid )
    {
        int width = -1;

        if( pGrid != null )
        {
            if( pGrid.getColumnCount() == 2 )
            {
                int screenWidth = ScreenUtils.getDisplayMetrics().widthPixels;
                int buttonSpacingPx = getActivity().getResources().getDimensionPixelSize(R.dimen.button_column_spacing);
                float containerWidth = screenWidth * AppUtil.getResourceFloat(R.id.detail_button_grid_width_ratio);
                width = (int)( ( containerWidth - ViewUtils.scalePixels( buttonSpacingPx ) ) / 2.0f );

                Log.d( "MediaDetailFragment", "2 column grid --> gridWidth(px)=" + containerWidth + " buttonWidth (px)=" + width );
            }
        }

        return width;
    }

    private void addToGrid(View v, GridLayout grid, int width, int height, int topMargin) {
        grid.addView(v);
        GridLayout.LayoutParams p = (GridLayout.LayoutParams) v.getLayoutParams();

        // The count is read after addView, so an odd count means the view starts a row and is
        // aligned left, and an even count aligns it right. Example: listen button is child 1
        // (left), the first navigation button is child 2 (right).
        int position = grid.getChildCount() % 2;
        if (position == 1) {
            p.setGravity(Gravity.LEFT);
        } else {
            p.setGravity(Gravity.RIGHT);
        }

        p.width = width;
        p.height = height;
        p.topMargin = topMargin;

        v.setLayoutParams(p);
    }

    private void refreshDownloadIcon() {
        // Only the with-download listen layout contains this icon view, so audio items without
        // downloads and non-audio items are skipped.
        if(findViewInContent(R.id.detail_play_audio_icon_download)!=null) {
            updateDownloadIcon(PlaylistLibrary.getItem(mediaDetailHandler.getPlaylistItem()));
        }
    }

    private void updateDownloadIcon(PlaylistItem playlistItem)
    {
        // Any state not listed, such as ONLINE_FILE, keeps the plain download icon; playlistItem
        // must be non-null because its state is read directly.
        int resId = R.drawable.icon_button_download;
        switch(playlistItem.downloadState)
        {
            case DOWNLOAD_COMPLETE:
                resId = R.drawable.icon_button_downloaded_mediadetail;
                break;

            case DOWNLOAD_IN_PROGRESS:
            case DOWNLOAD_PENDING:
                resId = R.drawable.icon_button_downloading_mediadetail;
                break;
        }

        ImageView icon = (ImageView)findViewInContent(R.id.detail_play_audio_icon_download);
        if(icon!=null) {
            // The background is set first and then tinted, because the tint applies to the
            // background just set.
            icon.setBackgroundResource(resId);
            ViewUtils.tintBackground(icon, ApplicationInstance.getThemePalette().primaryAccent);
        }
    }

    /**
     * Same playlist choice as the video overlay, but passes false as the third playPlaylist
     * argument and shows a toast when no player instance exists.
     */
    private void playAudio() {
        if (isPlayerAvailable()) {
            // get the active playlist from the player
            List<PlaylistItem> currentPlaylist = getPlayer().getPlaylist();
            if(!StringUtils2.hasItems(currentPlaylist))
            {
                currentPlaylist = getPlayer().loadSavedPlaylist();
            }

            // use handler's playlist if it was different from the current playlist
            ArrayList<PlaylistItem> desiredPlaylist = mediaDetailHandler.getPlaylist();
            List<PlaylistItem> newPlaylist;
            if (PlaylistUtil.comparePlaylist(desiredPlaylist,currentPlaylist))
            {
                newPlaylist = currentPlaylist;
            }
            else
            {
                newPlaylist = desiredPlaylist;
            }
            getPlayer().playWhenReady = true;
            getPlayer().playbackCallback = mediaDetailHandler.sharingData;
            getPlayer().playPlaylist(newPlaylist, 0, false);
            getPlayer().navigatePlaylist( getActivity() );
        } else {
            AppUtil.showToast(getActivity(), getString(R.string.error_player_not_ready));
        }
    }

    private void onDownloadClicked()
    {
        // Uses the library's copy of the item so the switch below sees its current download state.
        PlaylistItem item = PlaylistLibrary.getItem(mediaDetailHandler.getPlaylistItem());
        if (!NetUtil.isOnline()) {
            // When offline the item's own toast is shown whatever its download state is.
            item.showToastUnableToDownload();
        } else {
            switch(item.downloadState)
            {
                case DOWNLOAD_COMPLETE:
                case DOWNLOAD_PENDING:
                case DOWNLOAD_IN_PROGRESS:
                    // An item that is already downloaded or being downloaded opens the downloads
                    // screen instead of starting another download.
                    NavigationHandler.navigate("mediaDownloads", (String) null, getContext());
                    break;

                case ONLINE_FILE:
                    // Only an online file starts a download, followed by the artwork animation;
                    // any other state does nothing.
                    PlaylistLibrary.downloadItem(item, mediaDetailHandler.sharingData);
                    expandArtwork();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Builds a copy of the poster image placed at the poster's position in the window, for the
     * download animation shown in a full-screen dialog.
     */
    private void expandArtwork() {
        ImageView bigAssCopy = new ImageView(getActivity());
        ImageView artwork = (ImageView) getView().findViewById(R.id.detail_artwork);
        bigAssCopy.setImageDrawable(artwork.getDrawable());
        bigAssCopy.setLayoutParams(new RelativeLayout.LayoutParams(artwork.getLayoutParams()));

        //set to artwork frame in current activity
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bigAssCopy.getLayoutParams();
        ViewGroup content = (ViewGroup) getView().findViewById(R.id.detail_poster_container);
        ViewGroup.LayoutParams contentParams = content.getLayoutParams();
        int[] location = new int[2];
        content.getLocationInWindow(location);
        params.leftMargin = location[0];
        // The top margin is the poster's window y minus the top of the frame from
        // ScreenUtils.getVisibleFrame, so the copy is placed relative to that frame.
        params.topMargin = location[1] - ScreenUtils.getVisibleFrame(content).top;

        // Only positive sizes from the container are copied; non-positive values keep the sizes
        // from the artwork's own params.
        if (contentParams.width > 0 || contentParams.height > 0) {
            if (contentParams.width > 0) {
                params.width = contentParams.width;
            }
            if (contentParams.height > 0) {
                params.height = contentParams.height;
            }
            bigAssCopy.setLayoutParams(params);
        }

        // The unadjusted window y is passed on, because the animation compares it with the menu
        // button's window y; the container height becomes the scale base.
        showAnimatedDialog(bigAssCopy, location[1], params.leftMargin, contentParams.height);
    }

    private void showAnimatedDialog(View view, int topPos, int leftMargin, int cellHeight) {
        RelativeLayout parent = new RelativeLayout(getActivity());
        parent.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(view);

        // The dialog uses a transparent theme without window animations, so only the view
        // animation is visible.
        dialog = new Dialog(getActivity(), R.style.TransparentTheme_NoWindowAnimation);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.addContentView(parent, parent.getLayoutParams());

        DialogInterface.OnShowListener onShow = createShowAnimation(view, topPos, leftMargin, cellHeight);
        // The animation is built in the show listener, when the dialog and the copied view are
        // already attached.
        dialog.setOnShowListener(onShow);

        dialog.show();
    }

    /**
     * The last parameter receives the poster container height and is used as the starting height
     * for the scale factor.
     */
    private DialogInterface.OnShowListener createShowAnimation(final View animationView, final int itemAndStatusBarHeight, final int itemLeftPos, final int position) {
        return new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                AnimationSet mAnimationSet = new AnimationSet(true);
                mAnimationSet.setInterpolator(new AccelerateDecelerateInterpolator());

                int cellHeight;
                // Shrink, move towards the menu button and fade out the artwork copy
                float deltaY;
                float deltaX;
                // 30 dp converted to pixels; it shrinks the target height and shifts the end point
                // by half its value.
                int offset = ViewUtils.dpToPx(30.0);

                //height
                View actionButton = getActivity().findViewById(R.id.app_menu_button);

                int[] buttonLoc = new int[2];
                if (actionButton != null) {
                    actionButton.getLocationInWindow(buttonLoc);
                }

                // Without the menu button the button location stays (0, 0) and its height counts
                // as 0.
                int actionBarHeight = actionButton != null ? actionButton.getHeight() : 0;
                cellHeight = actionBarHeight - offset;

                // Example: button height 168 px and offset 90 px give cellHeight 78; with a 486 px
                // poster the copy scales to 78 / 486 ≈ 0.16.
                float deltaSize = (float) cellHeight / (float) position;
                // Scaling pivots on the copy's top-left corner, so the translation below moves
                // that corner toward the button.
                ScaleAnimation mSizeAnim = new ScaleAnimation(1, deltaSize, 1, deltaSize, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);

                //position
                deltaX = (float) (buttonLoc[0] - itemLeftPos) + (offset / 2);
                deltaY = (float) (buttonLoc[1] - itemAndStatusBarHeight) + (offset / 2);
                final TranslateAnimation mPosAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, deltaX, Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE, deltaY);

                AlphaAnimation fade = new AlphaAnimation(1f, 0f);
                // Fade takes 600 ms, scale 400 ms and movement 500 ms, all sharing the
                // accelerate-decelerate interpolator set on the AnimationSet.
                fade.setDuration(600);
                mSizeAnim.setDuration(400);
                mPosAnim.setDuration(500);

                mAnimationSet.addAnimation(fade);
                mAnimationSet.addAnimation(mSizeAnim);
                mAnimationSet.addAnimation(mPosAnim);

                // The set's end listener dismisses the dialog, removing the copy from the screen.
                mAnimationSet.setAnimationListener(createDismissListener());
                animationView.setAnimation(mAnimationSet);
            }
        };
    }

    private Animation.AnimationListener createDismissListener() {
        return new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Empty listener
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Dismisses the dialog stored in the field, which is the most recently created
                // one.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Empty listener
            }
        };
    }

    private AudioPlayer getPlayer() {
        return AudioPlayer.getInstance();
    }

    /**
     * Availability means only that AudioPlayer.getInstance() returned a non-null instance.
     */
    private boolean isPlayerAvailable() {
        return getPlayer() != null;
    }

    @Override
    protected void applyTheme(DisplayOptions pO) {
        // The options passed in are not used; the theme always comes from the theming instance's
        // displayOptions.
        super.applyTheme(ApplicationInstance.getInstanceForTheming().displayOptions);
    }
}
