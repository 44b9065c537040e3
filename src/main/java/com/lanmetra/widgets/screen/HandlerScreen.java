package com.lanmetra.widgets.screen;

import android.view.View;

/**
 * A screen drawn by a HandlerActivity outside any fragment: its view, redrawn when the handler's
 * content changes and paused and resumed with the activity.
 */
public interface HandlerScreen {
	View getView();

	void refresh();

	void pause();

	void resume();
}
