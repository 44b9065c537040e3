/*
 * Builds the side menu header: it inflates a data-bound layout, binds the first two items of a
 * Header, loads the first item's image, and tints views from a palette and the image's color.
 * Builder collects the activity, layout id, target view id and header, and build runs initialize
 * only when an activity and a header are present and the layout id is not -1. Images come from
 * ImageLoader into the shared bitmaps list; onImageLoaded takes the first bitmap and hands it to
 * two background tasks, one making a background bitmap for the target view and one a circular crop
 * for the header icon. List and property observers rebind items and recompute the circle tint as
 * the data changes.
 */
package com.lanmetra.widgets;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.databinding.ObservableList;
import android.databinding.ViewDataBinding;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.BitmapUtils;

import java.net.URL;
import java.util.ArrayList;

public class SideMenuHeaderView extends RelativeLayout implements ImageLoader.ArtworkCallback {
    private int layoutResId;
    private int targetViewId;
    /**
     * Set by the Builder only when its context is an Activity; used for the inflater and to look
     * up target views after background work.
     */
    private Activity activity = null;
    /**
     * Filled by ImageLoader.loadBitmaps in loadIcon and read by onImageLoaded, which uses only
     * index 0.
     */
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private Header header = null;
    /**
     * Created in initialize; every bind method writes into it, so they can only run after
     * inflation.
     */
    private ViewDataBinding binding = null;

    public SideMenuHeaderView(Context context) {
        super(context);
    }

    private SideMenuHeaderView initialize() {
        // Inflate and bind layout
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflation comes first and attaches to this view, because the bind calls need the binding
        // and loadIcon and updateCircleTint find their views inside this layout. observeItems
        // below dereferences header, which build has already checked for null.
        binding = DataBindingUtil.inflate(
                inflater,
                layoutResId,
                this,
                true);

        // Observe header items
        observeItems();

        // Bind items
        bindHeaderItem(0);
        // Both slots are bound at startup; a missing item reaches bindHeaderItem as null from
        // getHeaderItem.
        bindHeaderItem(1);

        // Load icon
        loadIcon();

        // Bind palette
        bindPalette();

        // Return instance
        return this;
    }

    /**
     * Only indices 0 and 1 do anything. Slot 0 is bound only when its item exists, and each such
     * call registers another property callback on that item. Slot 1 is bound even when null, which
     * clears it.
     */
    private void bindHeaderItem(int index) {
        // Grab header item
        final HeaderItem headerItem = getHeaderItem(index);
        if (headerItem != null && index == 0) {
            binding.setVariable(4, headerItem);
            // Update circle tint on every property change of the item
            final SideMenuHeaderView menuHeader = this;
            headerItem.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
                @Override
                public void onPropertyChanged(Observable observable, int propertyId) {
                    menuHeader.updateCircleTint();
                }
            });
        } else if (index == 1) {
            // Bound even when the item is missing, so the binding gets cleared
            binding.setVariable(10, headerItem);
        }
    }

    /**
     * The bitmap is processed on a background thread and applied on the main thread in
     * onPostExecute. If createBackgroundBitmap throws, null is returned and then applied.
     */
    private void loadImageIntoView(Bitmap bitmap, final int targetId) {
        AsyncTask<Object, Void, Bitmap> task = new AsyncTask<Object, Void, Bitmap>() {
            @Override protected Bitmap doInBackground(Object... params) {
                if (params.length > 0) {
                    try {
                        final Bitmap sourceBitmap = (Bitmap) params[0];
                        return BitmapUtils.createBackgroundBitmap(sourceBitmap);
                    } catch (Exception e) {
                        // Fall through and return null
                    }
                }
                return null;
            }

            @Override protected void onPostExecute(Bitmap bitmap) {
                // The lookup runs on the whole activity rather than on this view, so the target
                // can sit outside the header.
                final View v = activity.findViewById(targetId);
                if (v instanceof ImageView) {
                    // Image view
                    final ImageView imageView = (ImageView) v;
                    imageView.setImageBitmap(bitmap);
                    // The view is made INVISIBLE first so the animated reveal starts from hidden.
                    v.setVisibility(INVISIBLE);
                    ViewUtils.setVisibilityAnimated(v, true, getContext());
                } else if (v != null) {
                    // Can just be generic layout
                    v.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
            }
        };
        // On API 11 and up, the thread pool executor lets this task run alongside the
        // circular-crop task instead of waiting behind it.
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
        } else {
            task.execute(bitmap);
        }
    }

    private HeaderItem getHeaderItem(int index) {
        // Bounds check on the item list; with one item, index 1 gives null.
        if (header != null && header.items != null && !header.items.isEmpty() && header.items.size() > index) {
            return header.getItem(index);
        }
        return null;
    }

    /**
     * Only insertions and removals are handled. An insert starting at 0 rebinds slot 0; an insert
     * of two or more items starting at 1 rebinds slot 1; a removal starting at 1 rebinds slot 1,
     * which then picks up the new item 1 or null. With no list, nothing is observed.
     */
    private void observeItems() {
        if (header.items != null) {
            final SideMenuHeaderView menuHeader = this;
            header.items.addOnListChangedCallback(new ObservableList.OnListChangedCallback<ObservableList<HeaderItem>>() {
                @Override
                public void onItemRangeChanged(ObservableList<HeaderItem> sender, int positionStart, int itemCount) {
                }

                @Override
                public void onItemRangeMoved(ObservableList<HeaderItem> sender, int fromPosition, int toPosition, int itemCount) {
                }

                @Override
                public void onItemRangeInserted(ObservableList<HeaderItem> sender, int positionStart, int itemCount) {
                    if (positionStart == 0 && itemCount > 0) {
                        menuHeader.bindHeaderItem(0);
                    } else if (positionStart == 1 && itemCount > 1) {
                        menuHeader.bindHeaderItem(1);
                    }
                }

                @Override
                public void onItemRangeRemoved(ObservableList<HeaderItem> sender, int positionStart, int itemCount) {
                    if (positionStart == 1) {
                        menuHeader.bindHeaderItem(1);
                    }
                }

                @Override
                public void onChanged(ObservableList<HeaderItem> sender) {
                }
            });
        }
    }

    /**
     * The artwork width is used for both sides and half of it as the corner radius, which gives a
     * circle; a 120 px wide bitmap becomes 120 by 120 with radius 60. The height of non-square
     * input is forced to the width.
     */
    private void setCircularImage(Bitmap artwork, final int targetId) {
        AsyncTask<Object, Void, Bitmap> task = new AsyncTask<Object, Void, Bitmap>() {
            @Override protected Bitmap doInBackground(Object... params) {
                Bitmap bitmap = null;
                if (params.length > 0) {
                    try {
                        final Bitmap artworkBitmap = (Bitmap) params[0];
                        final int width = artworkBitmap.getWidth();
                        bitmap = BitmapUtils.getRoundedCornerBitmap(artworkBitmap, width, width, width / 2f);
                    } catch (Exception e) {
                        // Fall through and return null
                    }
                }
                return bitmap;
            }

            @Override protected void onPostExecute(Bitmap bitmap) {
                // Looked up in the activity and cast to ImageView; if the view is absent, the
                // result is dropped.
                final ImageView imageView = (ImageView) activity.findViewById(targetId);
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, artwork);
        } else {
            task.execute(artwork);
        }
    }

    /**
     * Clearing first makes onImageLoaded read index 0 from this load only. Without item 0 there
     * is no icon URL, and only the default icon shows.
     */
    private void loadIcon() {
        // Clear out current bitmaps
        bitmaps.clear();

        // Load icon through ImageLoader
        URL iconUrl = getIconUrl();
        // Passing this as the callback means onImageLoaded reads the bitmaps list once ImageLoader
        // is done.
        if (iconUrl != null) {
            ImageLoader.loadBitmaps(bitmaps, iconUrl.toString(), true, this);
        }

        // Load icon default
        ImageView defaultUserIcon = (ImageView) findViewById(R.id.header_icon_default);
        if (defaultUserIcon != null) {
            // The default icon is set whether or not a URL exists, taken from the local cache at
            // the size of the default icon dimension.
            defaultUserIcon.setImageBitmap(LocalCache.getCachedBitmap("icon_account_user", (int) getResources().getDimension(R.dimen.app_menu_header_icon_default_size)));
        }
    }

    private void bindPalette() {
        ColorPalette palette = ApplicationInstance.getSideMenuThemePalette();
        // Both palette colors are parsed from hex strings before being handed to the binding as
        // Integer values.
        binding.setVariable(2, Integer.valueOf(ColorUtils.parseColor(palette.block)));
        binding.setVariable(13, Integer.valueOf(ColorUtils.parseColor(palette.secondaryAccent)));

        // Bind icon default tint
        updateCircleTint();
    }

    private void updateCircleTint() {
        // Resolve which tint color we should currently be using
        final HeaderItem headerItem = getHeaderItem(0);
        // An item 0 with a subtitle takes the resolved background color; without item 0 or a
        // subtitle, the fixed default circle color is used.
        final int iconDefaultTintColor = (headerItem != null && headerItem.getHasSubtitle()) ?
                getBackgroundColor() :
                getResources().getColor(R.color.app_menu_header_icon_background_circle_default);

        final View backgroundCircle = findViewById(R.id.background_circle);
        if (backgroundCircle != null) {
            ViewCompat.setBackgroundTintList(backgroundCircle, ColorStateList.valueOf(iconDefaultTintColor));
        }
    }

    private String getAverageColorHex() {
        final HeaderItem headerItem = getHeaderItem(0);
        final ImageSet imageSet = headerItem != null ? headerItem.images : null;
        String colorHex = null;
        if (imageSet != null) {
            // The color comes from the image spec picked for the icon size; the result is null
            // when there is no item 0 or it has no image set.
            colorHex = imageSet.getOptimalImageSpec(getIconSize(), 0, null).color;
        }
        return colorHex;
    }

    private int getIconSize() {
        return (int) getResources().getDimension(R.dimen.settings_header_icon_size);
    }

    private URL getIconUrl() {
        final HeaderItem headerItem = getHeaderItem(0);
        return headerItem != null ? headerItem.getImageUrl(getIconSize()) : null;
    }

    /**
     * Nothing is done on failure; the default icon set in loadIcon stays as it was.
     */
    @Override
    public void onImageFailed(ImageView imageView) {

    }

    @Override
    public void onImageLoaded(ImageView imageView, boolean fromCache) {
        // Use image in first bitmap saved
        if (bitmaps.size() > 0) {
            final Bitmap bitmap = bitmaps.get(0);
            // A target id of -1 skips the background image; the header icon is still processed
            // below.
            if (targetViewId != -1) {
                loadImageIntoView(bitmap, targetViewId);
            }
            // Need to handle icon specifically
            setCircularImage(bitmap, R.id.header_icon);
        }
    }

    public int getBackgroundColor() {
        // Verify color hex first
        String colorHex = getAverageColorHex();
        if (StringUtils2.isNullOrEmpty(colorHex)) {
            colorHex = header.tintColorHex;
        }

        final int resolvedColor = StringUtils2.hasText(colorHex) ?
                ColorUtils.parseColor(colorHex) :
                ApplicationInstance.getRootInstance().getTintColor();
        return resolvedColor;
    }

    public int getScrimColor() {
        // When an icon URL exists, the image's average color is parsed directly, without the
        // fallbacks of getBackgroundColor; otherwise getBackgroundColor's chain applies.
        final int resolvedColor =
                getIconUrl() != null ?
                    ColorUtils.parseColor(getAverageColorHex()) :
                    getBackgroundColor();

        return resolvedColor;
    }

    /**
     *  BUILDER CLASS
     */
    public static class Builder {
        SideMenuHeaderView headerView = null;

        public Builder(Context context) {
            headerView = new SideMenuHeaderView(context);
            // Only a context that is itself an Activity is kept; any other context leaves activity
            // null, and build then returns null.
            if (headerView.getContext() instanceof Activity) {
                headerView.activity = (Activity) headerView.getContext();
            }
        }

        public SideMenuHeaderView.Builder setLayoutResId(int layoutResId) {
            headerView.layoutResId = layoutResId;
            return this;
        }

        public SideMenuHeaderView.Builder setTargetViewId(int targetViewId) {
            headerView.targetViewId = targetViewId;
            return this;
        }

        public SideMenuHeaderView.Builder setHeader(Header header) {
            headerView.header = header;
            return this;
        }

        /**
         * Returns null when a requirement is missing, so callers must handle a null header view.
         */
        public SideMenuHeaderView build() {
            if (headerView.activity != null) {
                if (headerView.layoutResId != -1 && headerView.header != null) {
                    // All required items are set for initialization
                    return headerView.initialize();
                }
                return null;
            }
            return null;
        }
    }
}
