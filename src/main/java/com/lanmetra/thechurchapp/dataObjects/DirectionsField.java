package com.lanmetra.thechurchapp.dataObjects;

import android.net.Uri;

/**
 * A row that opens directions to a place: either a URI (geo:, http:) or a street address, which
 * becomes a map search.
 */
public class DirectionsField extends Field {
    public String location;

    public Uri getUri() {
        if (location == null) {
            return null;
        }
        Uri uri = Uri.parse(location);
        return uri.getScheme() != null ? uri : Uri.parse("geo:0,0?q=" + Uri.encode(location));
    }
}
