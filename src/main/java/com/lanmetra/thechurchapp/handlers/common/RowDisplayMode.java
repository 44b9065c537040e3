package com.lanmetra.thechurchapp.handlers.common;

/**
 * What a row shows in its indicator: its image, a position number, a date block, or nothing.
 */
public enum RowDisplayMode {
	NONE, DEFAULT, IMAGE, POSITION, DATE
}
