package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ImageSet2;
import com.lanmetra.util.StringUtils2;

import java.net.URL;

/**
 * One item of a screen header: title, subtitle, image and the handler a tap opens. XML feeds give
 * the image in imageResourceSet, JSON feeds in images.
 */
public class HeaderItem extends NavigationItem {

    public ImageSet2 imageResourceSet;

    public URL getImageUrl(int width) {
        URL url = images != null ? images.getOptimalUrl(width, 0, null) : null;
        if (url == null && imageResourceSet != null) {
            url = imageResourceSet.get(ImageSet2.ImageKind.IMAGE);
        }
        return url;
    }

    public boolean getHasSubtitle() {
        return StringUtils2.isNotEmpty(subtitle);
    }
}
