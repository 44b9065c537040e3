/*
 * Holds the available renditions of one image and picks the one that best fits a requested size.
 * getOptimalImageSpec first keeps entries of the requested type whose rounded aspect ratio is
 * closest to the target's. It falls back to the whole set when none qualify, then sorts that list
 * and walks it by size. getOptimalUrl and getOptimalKey read their answer from that choice.
 * Entries round-trip through Gson, limited to fields marked with Expose.
 */
package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ImageSet2;
import com.lanmetra.util.NetUtil;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.StringUtils2;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ImageSet extends ArrayList<ImageSet.ImageSpec> {

    private static final String TAG = "ImageSet";

    //region Members and Constants
    public static final int TARGET_WIDTH_SCREEN = -1;

    public static final int MAX_WIDTH_ON_CELL_CONNECTION = 640;
    //endregion

    //== set up a global tolerance for allowed rounding of image aspect ratio
    private static final float TOLERANCE = 0.1f;

    /**
     * ArrayList's modCount as it stood after the last ensureSort; starting at -1 makes the first
     * call filter and sort.
     */
    private int sortModCount = -1;

    /**
     * Returns null when the legacy set is null or not available. Otherwise it returns a one-entry
     * set holding only the URL for the given kind, with width 0. ensureSort keeps such an entry,
     * and the aspect-ratio filter passes it over.
     */
    public static ImageSet CreateFromLegacyResourceSet(ImageSet2 imageSet, ImageSet2.ImageKind kind) {
        ImageSet oImageSet = null;
        if (imageSet != null && imageSet.isAvailable()) {
            oImageSet = new ImageSet();

            final ImageSpec oImage = new ImageSpec();
            oImage.url = imageSet.getUrl(kind);

            oImageSet.add(oImage);
        }

        return oImageSet;
    }

    /**
     * Removes entries that have no cache key, URL or color, or a negative width without being
     * templated, then sorts them with ImageSpec.compareTo. The count is recorded after both steps
     * so that this pass's own changes do not cause another pass on the next call.
     */
    private void ensureSort() {
        if (sortModCount != modCount) {
            final Iterator<ImageSpec> itImages = iterator();
            ImageSpec image;
            while (itImages.hasNext()) {
                image = itImages.next();
                if (((image.imageCacheKey == null && image.url == null && image.color == null) ||
                        (image.width < 0 && !image.templated))) {
                    itImages.remove();
                }
            }

            Collections.sort(this);

            sortModCount = modCount;
        }
    }

    public static ImageSet fromJson(String json) {
        final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        ImageSet imageSet = gson.fromJson(json, ImageSet.class);

        return imageSet;
    }

    /**
     * Entries with a null or empty URL are ignored. Height stays 0 and aspectRatio unset, so the
     * aspect-ratio filter skips these entries and they are reached only through the unfiltered
     * fallback.
     */
    public void addItem(URL url, int width, String color) {
        if (url != null && StringUtils2.isNotEmpty(url.toString())) {
            ImageSpec image = new ImageSpec();
            image.url = url;
            image.width = width;
            image.color = color;
            add(image);
        }
    }

    public ImageSpec getOptimalImageSpec(int targetWidth, int targetHeight, String imageType) {
        // TARGET_WIDTH_SCREEN resolves to the display width in pixels; only this local copy
        // changes.
        if (targetWidth == TARGET_WIDTH_SCREEN) {
            targetWidth = ScreenUtils.getDisplayMetrics().widthPixels;
        }

        ImageSet preFiltered = this;

        ImageSet filteredImages = new ImageSet();
        // The aspect-ratio filter runs only for a positive height; otherwise filteredImages stays
        // empty and the whole set is used.
        if (targetHeight > 0) {
            //== obtain rounded value of the target image aspect ratio
            float targetWidthHeightRatio = Math.round((float) targetWidth / targetHeight / TOLERANCE) * TOLERANCE;

            float errorMargin;
            float bestAspectErrorMargin = Float.MAX_VALUE;
            errorMargin = bestAspectErrorMargin;
            float roundedAspectRatio;
            float imageAspectRatio;

            for (ImageSpec image : this) {
                ImageSpec oImage = image;
                URL url = oImage.url;
                int iWidth = oImage.width;
                int iHeight = oImage.height;
                imageAspectRatio = oImage.aspectRatio;
                // Known pixel dimensions override the stored aspectRatio; an entry with neither
                // keeps a ratio of 0 and is skipped below.
                if (iWidth > 0 && iHeight > 0) {
                    imageAspectRatio = (1.0f * iWidth) / iHeight;
                }
                boolean isTemplated = oImage.templated;
                String type = oImage.imageType;

                if (url != null && imageAspectRatio > 0) {
                    roundedAspectRatio = Math.round(imageAspectRatio / TOLERANCE) * TOLERANCE;
                    errorMargin = Math.abs(roundedAspectRatio - targetWidthHeightRatio);

                    // A clearly better aspect ratio match starts a new set of candidates.
                    if (errorMargin < bestAspectErrorMargin) {
                        // The first qualifying image always resets the candidates, because the
                        // starting margin is Float.MAX_VALUE. Later images reset them only by
                        // beating the best margin by more than TOLERANCE. A margin of 0.45 after
                        // 0.5 keeps the earlier candidates and the 0.5 best, and the new image is
                        // added beside them.
                        if (Math.abs(errorMargin - bestAspectErrorMargin) > TOLERANCE) {
                            filteredImages.clear();
                            bestAspectErrorMargin = errorMargin;
                        }
                    }

                    // Images of the requested type within tolerance of the best match are candidates.
                    if (Math.abs(errorMargin - bestAspectErrorMargin) <= TOLERANCE) {
                        if (FormatUtil.equalsNullSafe(imageType, type)) {
                            // A templated entry of the requested type replaces every other
                            // candidate and ends the scan; getOptimalUrl fills the size into its
                            // URL.
                            if (isTemplated) {
                                filteredImages.clear();    // there's only one
                                filteredImages.add(oImage);
                                break;    // we're done here
                            }
                            filteredImages.add(oImage);
                        }
                    }
                }
            }
        }

        // With no candidates the set itself is used, so the ensureSort below also removes unusable
        // entries from this set.
        if (filteredImages.isEmpty()) {
            filteredImages = preFiltered;
        }

        // The loop below depends on ascending size order.
        filteredImages.ensureSort();

        ImageSpec bestMatch = null;
        ImageSpec oBestSubstitute = null;

        ImageSpec image;
        ImageSpec oImage;
        // images are sorted by size: take the first one at least as wide as the target,
        // remembering the largest smaller one as a substitute
        for (int i = 0; i < filteredImages.size(); i++) {
            image = filteredImages.get(i);
            if (FormatUtil.equalsNullSafe(imageType, image.imageType)) {
                // Without a fast network the search stops at the first entry wider than 640,
                // keeping any smaller substitute found so far.
                if (image.width > ImageSet.MAX_WIDTH_ON_CELL_CONNECTION && !NetUtil.isConnectedViaFastNetwork()) {
                    break;
                }

                if (image.width >= targetWidth) {
                    bestMatch = image;
                    break;
                }

                oBestSubstitute = image;
            }
        }

        oImage = oBestSubstitute;
        // Integer division: a match less than five times the target wins outright, so a target of
        // 300 accepts up to 1499. Otherwise the match is used only if there is no substitute or
        // the target is more than twice the substitute's width. For a 1600 match and a target of
        // 300, a 200 substitute wins (300 / 200 = 1) but a 100 one loses (300 / 100 = 3). With no
        // match, the substitute is returned, which may be null.
        if (bestMatch != null && (bestMatch.width / targetWidth) <= 4) {
            oImage = bestMatch;
        } else if (oBestSubstitute == null || (targetWidth / Math.max(oBestSubstitute.width, 1)) > 2) {
            if (bestMatch != null) {
                oImage = bestMatch;
            }
        }

        return oImage;
    }

    public String getOptimalKey(int targetWidth, int targetHeight, String imageType) {
        ImageSpec oImage = getOptimalImageSpec(targetWidth, targetHeight, imageType);

        return (oImage != null) ? oImage.imageCacheKey : null;
    }

    public URL getOptimalUrl(int targetWidth, int targetHeight, String imageType) {
        ImageSpec oImage = getOptimalImageSpec(targetWidth, targetHeight, imageType);

        URL url = null;
        if (oImage != null && oImage.url != null) {
            String urlStr = oImage.url.toString();

            // {width} and {height} are replaced with the width and height arguments as passed in.
            if (oImage.templated) {
                urlStr = urlStr.replace("{width}", String.format("%d", targetWidth));
                urlStr = urlStr.replace("{height}", String.format("%d", targetHeight));
            }

            url = StringUtils2.toUrl(TAG, urlStr);
        }

        return url;
    }

    public String toJson() {
        final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        return gson.toJson(this);
    }

    public static class ImageSpec implements Comparable<ImageSpec> {

        @Expose
        public URL url;
        @Expose
        public String color;
        @Expose
        public int width;
        @Expose
        public int height;
        @Expose
        public float aspectRatio;
        @Expose
        @SerializedName("type")
        public String imageType;
        @Expose
        @SerializedName("assetKey")
        public String imageCacheKey;
        @Expose
        public boolean templated;

        @Override
        public int compareTo(ImageSpec another) {
            // Sums the width and height differences, so 100x200 and 200x100 compare equal. A spec
            // compared against a templated one, or against null, reports itself as greater.
            return (another != null && !another.templated)
                    ? (this.width - another.width) + (this.height - another.height)
                    : 1;
        }

    }


}
