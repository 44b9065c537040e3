/*
 * Holds showcase content and finishes loading it in two stages: the feed or inline content is
 * parsed first, then the one image sized for the current style is taken from the cache or
 * downloaded. onParseCompleted fires only after that image step ends, whether or not it succeeds,
 * and the pending count links the asynchronous image callback back to that point.
 */
package com.lanmetra.widgets.showcase;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.BitmapUtils;
import com.lanmetra.util.cache.LocalCache;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class ShowcaseContentHandler extends ContentHandler {

    private static final int CONTENT_IMAGE_WIDTH_DEFAULT = (int) TheChurchApp.getInstance().getResources().getDimension(
            R.dimen.showcase_image_size);
    private static final int CONTENT_IMAGE_WIDTH_PROMPT = (int) TheChurchApp.getInstance().getResources()
            .getDimension(R.dimen.showcase_image_size_prompt);

    public static enum Style {
        DEFAULT, PROMPT
    }

    /**
     * Number of resource loads still outstanding; completion fires once it drops to zero or below.
     */
    private int pendingResourceCount = 0;

    public Bitmap bitmap = null;

    /**
     * Marked with Gson's Expose annotation; bitmap is not, since it is derived after parsing
     * rather than read from JSON.
     */
    @Expose
    public String body = null;
    @Expose
    public ImageSet images = null;
    @Expose
    public ArrayList<NavigationItem> items = null;
    @Expose
    public DisplayOptions displayOptions = null;

    private boolean hasContent() {
        return title != null || body != null || images != null;
    }

    /**
     * With no images the count goes from 0 to -1, which still meets the <= 0 check, so completion
     * fires at once.
     */
    private void downloadPendingResources() {
        if (images == null) {
            onPendingResourceCompleted();
        } else {
            pendingResourceCount++;

            int idealWidth = getStyle() == Style.PROMPT ? CONTENT_IMAGE_WIDTH_PROMPT : CONTENT_IMAGE_WIDTH_DEFAULT;

            // A bitmap found through the optimal key is read from the local cache synchronously
            // and completes immediately; otherwise the optimal URL is downloaded.
            String optimalKey = images.getOptimalKey(idealWidth, 0, null);
            if (optimalKey != null) {
                bitmap = LocalCache.getCachedBitmap(optimalKey, idealWidth);
                onPendingResourceCompleted();
            } else {
                URL optimalUrl = images.getOptimalUrl(idealWidth, 0, null);

                if (optimalUrl != null) {
                    final ArrayList<Bitmap> bitmaps = new ArrayList<>();

                    ImageLoader.loadBitmaps(bitmaps, optimalUrl.toString(), false, new ImageLoader.ArtworkCallback() {

                        @Override
                        public void onImageFailed(ImageView view) {
                            // A failed download still counts as finished, leaving bitmap
                            // unchanged, so completion is signalled either way.
                            onPendingResourceCompleted();
                        }

                        @Override
                        public void onImageLoaded(ImageView view, boolean alreadyLoaded) {
                            if (bitmaps.size() > 0) {
                                bitmap = BitmapUtils.process(bitmaps.get(0));
                            }
                            onPendingResourceCompleted();
                        }
                    });
                } else {
                    onPendingResourceCompleted();
                }
            }
        }
    }

    private void onPendingResourceCompleted() {
        pendingResourceCount--;
        if (pendingResourceCount <= 0) {
            onParseCompleted();
        }
    }

    @Override
    public void FeedLoaded(String file, int statusCode, Map<String, String> headers) {

        boolean success = false;
        Exception error = null;

        try {
            success = parseJson(file);
        } catch (Exception ex) {
            error = ex;
        }

        if (success) {
            downloadPendingResources();
        } else {
            // A parse that returns false without throwing is reported with a new generic
            // Exception, so FeedLoadError always gets a non-null error.
            FeedLoadError(error == null ? new Exception() : error);
        }
    }

    public Style getStyle() {
        // More than one navigation item selects PROMPT, e.g. two items give PROMPT and the prompt
        // image width, while null, zero or one item give DEFAULT.
        return items != null && items.size() > 1 ? Style.PROMPT : Style.DEFAULT;
    }

    @Override
    public boolean loadData() {
        // Neither a feed nor an inline title, body or images means there is nothing to load, and
        // false tells the caller no load started.
        if (feedUri == null && hasContent() == false) {
            return false;
        } else {
            ApplicationInstance.getRootInstance().activeShowcaseHandler = this;

            // Content is already present without a feed, so only the resources need loading
            if (feedUri == null && hasContent()) {
                downloadPendingResources();
                return true;
            } else {
                return super.loadData();
            }
        }
    }
}
