package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of formatting buttons for the note editor. A click on any child button is passed to the
 * delegate with the button's id; setButtonState marks a button as on (selected) or off.
 */
public class RichTextToolbar extends LinearLayout {

	public interface RichTextToolbarDelegate {
		void onButtonClick(int id);
	}

	public RichTextToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDelegate(final RichTextToolbarDelegate delegate) {
		View.OnClickListener listener = new View.OnClickListener() {
			@Override public void onClick(View view) {
				if (delegate != null) {
					delegate.onButtonClick(view.getId());
				}
			}
		};
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setOnClickListener(listener);
		}
	}

	public void setButtonState(int buttonId, boolean on) {
		View button = findViewById(buttonId);
		if (button != null) {
			button.setSelected(on);
		}
	}
}
