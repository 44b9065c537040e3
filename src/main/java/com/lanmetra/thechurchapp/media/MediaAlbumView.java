/*
 * Custom view that shows the current item's artwork, a tinted and blurred backdrop behind it, and
 * a download-state badge. All its data is read from the AudioPlayer singleton and PlaylistLibrary.
 * refresh reloads artwork and badge only on the first call or while the player is Preparing.
 * Changes in the playlist library update only the badge, through the listener registered while the
 * view is attached. In the layout editor, a preview layout is inflated and no player data or
 * listeners are touched.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.BackgroundHelper;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageLoader;
import com.lanmetra.util.image.transformations.RoundedCornersTransform;

@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class MediaAlbumView extends ConstraintLayout implements PlaylistLibrary.Listener
{
    //region ##### Instance Variables ###############################

    private PlaybackState state = PlaybackState.Idle;
    // Holds the data-binding result of the inflated layout. It stays null in edit mode.
    private ViewDataBinding binding;

    //endregion #### End Instance Variables ########################

    //region ##### Private Methods #################################

    private void loadArtwork()
    {
        // A null result means the layout has no artwork view, and then nothing is loaded or
        // tinted.
        ImageView imageView = (ImageView) findViewById(R.id.artwork);
        if (imageView != null)
        {
            // The player's color is used as the tint unless it parses to 0 or is too close to
            // white. In either of those cases, a fixed fallback color is used instead.
            int tintColor = ColorUtils.parseColor(AudioPlayer.getInstance().getColorHex());
            if (tintColor == 0 || !ColorUtils.isDistinctColor(tintColor, Color.WHITE))
            {
                tintColor = ColorUtils.parseColor("#141414");
            }
            ViewUtils.setBackgroundTint(findViewById(R.id.background_view_tintable), tintColor);

            // Create a background for the current album. Load it blurred into the background of the album view.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    // Until the view has been measured its width is 0. The listener then stays
                    // registered and tries again on the next pre-draw pass.
                    if (getWidth() > 0)
                    {
                        int viewWidth = getWidth();
                        int viewHeight = getHeight();

                        // A white tint at 20% alpha and an opacity of 0.6 are passed along with
                        // the measured size, so the blurred backdrop matches this view's current
                        // dimensions.
                        final int tintColor = ColorUtils.withAlpha(Color.WHITE, 0.2f);
                        final float opacity = 0.6f;
                        BackgroundHelper.applyBlurredBackground(
                            ImageLoader.with(TheChurchApp.getInstance()),
                            MediaAlbumView.this,
                            viewWidth,
                            viewHeight,
                            tintColor,
                            opacity,
                            false);

                        // Removing itself makes the blur run once for each loadArtwork call. The
                        // isAlive check avoids calling remove on a dead observer.
                        if (getViewTreeObserver().isAlive())
                        {
                            getViewTreeObserver().removeOnPreDrawListener(this);
                        }
                    }
                    // Returns true so the pending frame is drawn instead of being cancelled.
                    return true;
                }
            });


            // Now load the artwork
            String artUrl = AudioPlayer.getInstance().getAlbumArtUrl();

            // Corner radius for the artwork is 3dp converted to pixels. The image is
            // center-cropped, rounded and cross-faded over 400 ms.
            int corner = ViewUtils.dpToPx(3.0);
            ImageLoader.with(getContext())
                .load(artUrl)
                .centerCrop()
                .transform(new RoundedCornersTransform(getContext(), corner, 0))
                .transition(DrawableTransitionOptions.withCrossFade(400))
                .into(imageView);

        }
    }

    private void updateDownloadIndicator()
    {
        ImageView downloadView = (ImageView) findViewById(R.id.download_indicator);
        if (downloadView != null)
        {
            boolean showDownloadIndicator = false;

            // With no current item, or no library entry for it, the state falls back to UNKNOWN.
            PlaylistItem curItem = (AudioPlayer.getInstance().getCurrentItem() != null) ? PlaylistLibrary.getItem(AudioPlayer.getInstance().getCurrentItem()) : null;
            PlaylistItem.DownloadState state = curItem != null ? curItem.downloadState : PlaylistItem.DownloadState.UNKNOWN;
            // Only the three states listed here show a badge. Any other state, including UNKNOWN,
            // leaves showDownloadIndicator false, and the badge is hidden below.
            switch (state)
            {
                case DOWNLOAD_COMPLETE:
                {
                    downloadView.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloaded);
                    showDownloadIndicator = true;
                    break;
                }
                case DOWNLOAD_PENDING:
                case DOWNLOAD_IN_PROGRESS:
                {
                    downloadView.setImageResource(R.drawable.indicator_overlay_trackdownloadstate_downloading);
                    showDownloadIndicator = true;
                    break;
                }
            }

            ViewUtils.setVisible(downloadView, showDownloadIndicator);
        }
    }

    //endregion #### End Private Methods ##########################

    //region ##### Public Methods #################################

    public void refresh()
    {
        // state starts as Idle, so the first refresh always loads. Later refreshes load only when
        // the previous state was Idle or the player is now Preparing. Example: Started then
        // Started skips the image reload entirely.
        PlaybackState oldState = state;
        state = AudioPlayer.getInstance().getState();
        if (oldState == PlaybackState.Idle || state == PlaybackState.Preparing)
        {
            loadArtwork();
            updateDownloadIndicator();
        }
    }

    //endregion #### End Public Methods ############################

    //region ##### Super Methods ###################################

    public MediaAlbumView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    public MediaAlbumView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public MediaAlbumView(Context context)
    {
        super(context);
        initView();
    }

    // Library listeners are registered only while attached and only outside the layout editor.
    // onDetachedFromWindow undoes this.
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (!isInEditMode())
        {
            PlaylistLibrary.addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (!isInEditMode())
        {
            PlaylistLibrary.removeListener(this);
        }
    }

    private void initView()
    {
        // The layout editor gets a static preview, so no AudioPlayer or PlaylistLibrary calls are
        // made there.
        if (isInEditMode())
        {
            ViewUtils.inflatePreview(R.layout.media_album_view, this, getContext());
        }
        else
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated straight into this view, so findViewById in the other methods
            // can reach its children.
            binding = DataBindingUtil.inflate(inflater, R.layout.media_album_view, this, true);

            // This first refresh always loads, because state is still Idle.
            refresh();
        }
    }

    //endregion #### End Super Methods #############################

    //region ##### Listener Methods ################################

    @Override
    public void onItemUpdated(PlaylistItem item)
    {
        // Ignores updates to items other than the one now playing.
        if (item.matches(AudioPlayer.getInstance().getCurrentItem()))
        {
            updateDownloadIndicator();
        }
    }

    @Override
    public void onLibraryChanged()
    {
        // Any library-wide change can affect the current item's download state, so the badge is
        // always re-evaluated.
        updateDownloadIndicator();
    }

    //endregion #### End Listener Methods #########################
}
