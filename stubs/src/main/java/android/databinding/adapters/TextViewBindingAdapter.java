/*
 * Stand-in for android.databinding.adapters.TextViewBindingAdapter of the data-binding adapters
 * (com.android.databinding:adapters, not served). Leaves the view alone when the text is the same,
 * so a rebind does not move the cursor or re-lay out the view.
 */
package android.databinding.adapters;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewBindingAdapter {
    public static void setText(TextView view, CharSequence text) {
        final CharSequence oldText = view.getText();
        if (text == oldText || (text == null && oldText.length() == 0)) {
            return;
        }
        if (text != null && TextUtils.equals(text, oldText)) {
            return;
        }
        view.setText(text);
    }
}
