package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The action bar's custom title view.
 */
public class FadingTextView extends TextView {

	public FadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
