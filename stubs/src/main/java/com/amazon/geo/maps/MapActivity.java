/*
 * Stand-in for Amazon Maps' MapActivity (not served): a plain Activity, as no map is shown.
 */
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
