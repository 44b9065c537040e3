/*
 * Stand-in for android.databinding.adapters.Converters of the data-binding adapters
 * (com.android.databinding:adapters, not served): a color int as a drawable.
 */
package android.databinding.adapters;

import android.graphics.drawable.ColorDrawable;

public class Converters {
    public static ColorDrawable convertColorToDrawable(int color) {
        return new ColorDrawable(color);
    }
}
