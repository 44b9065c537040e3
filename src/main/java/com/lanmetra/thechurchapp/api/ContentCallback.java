package com.lanmetra.thechurchapp.api;

/**
 * Told by a handler when the screen showing its content should redraw it or pause it.
 */
public interface ContentCallback {
	void refreshContent();

	void pauseContent();
}
