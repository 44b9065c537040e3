/*
 * Backdrop for the full player: a blurred copy of the album art with a color layer drawn over it.
 * Both values come from the AudioPlayer singleton. refresh reloads them only on the first call or
 * while the player is Preparing, and the constructors call it once after inflating. In the layout
 * editor only a preview layout is inflated.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageLoader;
import com.lanmetra.util.image.transformations.BlurTransform;

/**
 * Image and tint background for the full player
 */
@SuppressWarnings({"unused", "FieldCanBeLocal"})
public class MediaBackgroundView extends RelativeLayout
{
    //region ##### Instance Variables ###############################

    private PlaybackState state = PlaybackState.Idle;
    // Holds the data-binding result of the inflated layout. It stays null in edit mode.
    private ViewDataBinding binding;

    //endregion #### End Instance Variables ########################

    //region ##### Private Methods #################################

    private void loadBackgroundImage()
    {
        ImageView imageView = (ImageView) findViewById(R.id.background_image);
        if (imageView != null)
        {
            // The album art URL doubles as the background source. The placeholder drawable is
            // shown while it loads, and the image is then blurred, center-cropped and cross-faded
            // over 400 ms.
            String backgroundUrl = AudioPlayer.getInstance().getAlbumArtUrl();

            ImageLoader.with(getContext())
                .load(backgroundUrl)
                .centerCrop()
                .placeholder(R.drawable.background_now_playing)
                .transform(new BlurTransform(getContext(), 20, 128))
                .transition(DrawableTransitionOptions.withCrossFade(400))
                .into(imageView);
        }
    }

    private void updateColorView()
    {
        View colorView = findViewById(R.id.color_view);
        if (colorView != null)
        {
            String colorHex = AudioPlayer.getInstance().getColorHex();
            // A null color hex becomes transparent, so no color layer is visible.
            int color = colorHex != null ? ColorUtils.parseColor(colorHex) : Color.TRANSPARENT;
            // When there is album art, the color is drawn at 70% alpha so the blurred image shows
            // through. Without art, the color is used as parsed.
            colorView.setBackgroundColor(AudioPlayer.getInstance().getAlbumArtUrl() != null ? ColorUtils.withAlpha(color, 0.7f) : color);
        }
    }

    //endregion #### End Private Methods ##########################

    //region ##### Public Methods #################################

    public void refresh()
    {
        // state starts as Idle, so the first refresh always loads. Later refreshes reload only
        // when the previous state was Idle or the player is now Preparing.
        PlaybackState oldState = state;
        state = AudioPlayer.getInstance().getState();
        if (oldState == PlaybackState.Idle || state == PlaybackState.Preparing)
        {
            loadBackgroundImage();
            updateColorView();
        }
    }

    //endregion #### End Public Methods ############################

    //region ##### Super Methods ###################################

    public MediaBackgroundView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    public MediaBackgroundView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public MediaBackgroundView(Context context)
    {
        super(context);
        initView();
    }

    private void initView()
    {
        // The layout editor gets a static preview, so no AudioPlayer calls are made there.
        if (isInEditMode())
        {
            ViewUtils.inflatePreview(R.layout.media_background_view, this, getContext());
        }
        else
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            binding = DataBindingUtil.inflate(inflater, R.layout.media_background_view, this, true);

            // Loads the image and color once at construction, while state is still Idle.
            refresh();
        }
    }

    //endregion #### End Super Methods #############################
}
