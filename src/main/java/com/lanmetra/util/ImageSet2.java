package com.lanmetra.util;

import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

/**
 * The images of an XML feed element: for each kind of image (plain image, poster, album art,
 * icon) up to four URLs, one per screen variant (phone, phone at double density, tablet, tablet
 * at double density). Not the same as dataObjects.ImageSet, which ranks JSON image specs by
 * width; ImageSet.CreateFromLegacyResourceSet turns one into the other.
 */
public class ImageSet2 {

	public enum ImageVariant { NONE, DOUBLE, IPAD, IPADDOUBLE }

	public enum ImageKind { IMAGE, POSTERIMAGE, ALBUMART, ICON }

	private final Map<ImageKind, Map<ImageVariant, URL>> images = new EnumMap<ImageKind, Map<ImageVariant, URL>>(ImageKind.class);

	/**
	 * A null URL is ignored.
	 */
	public void put(ImageVariant variant, ImageKind kind, URL url) {
		if (url == null) {
			return;
		}
		Map<ImageVariant, URL> variants = images.get(kind);
		if (variants == null) {
			variants = new EnumMap<ImageVariant, URL>(ImageVariant.class);
			images.put(kind, variants);
		}
		variants.put(variant, url);
	}

	public void add(ImageVariant variant, ImageKind kind, URL url) {
		put(variant, kind, url);
	}

	public void addImage(ImageVariant variant, ImageKind kind, URL url) {
		put(variant, kind, url);
	}

	public boolean hasImages() {
		return !images.isEmpty();
	}

	public boolean isAvailable() {
		return hasImages();
	}

	public void clear() {
		images.clear();
	}

	/**
	 * The URL of the kind that suits this screen best: tablets prefer the tablet variants and
	 * dense screens the double ones, falling back to any variant given. Null when the kind has
	 * none.
	 */
	public URL get(ImageKind kind) {
		Map<ImageVariant, URL> variants = images.get(kind);
		if (variants == null) {
			return null;
		}
		boolean dense = ScreenUtils.getDisplayMetrics().density >= 2f;
		ImageVariant[] order;
		if (ScreenUtils.isTablet()) {
			order = dense ? new ImageVariant[] { ImageVariant.IPADDOUBLE, ImageVariant.IPAD, ImageVariant.DOUBLE, ImageVariant.NONE }
					: new ImageVariant[] { ImageVariant.IPAD, ImageVariant.IPADDOUBLE, ImageVariant.DOUBLE, ImageVariant.NONE };
		} else {
			order = dense ? new ImageVariant[] { ImageVariant.DOUBLE, ImageVariant.NONE, ImageVariant.IPAD, ImageVariant.IPADDOUBLE }
					: new ImageVariant[] { ImageVariant.NONE, ImageVariant.DOUBLE, ImageVariant.IPAD, ImageVariant.IPADDOUBLE };
		}
		for (ImageVariant variant : order) {
			URL url = variants.get(variant);
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	public URL getUrl(ImageKind kind) {
		return get(kind);
	}
}
