package com.lanmetra.thechurchapp.handlers.table;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;

/**
 * A table whose header is a featured carousel; it loads and shows as a table.
 */
public class CarouselTableHandler extends TableHandler {

	public CarouselTableHandler() {
		type = HandlerType.CarouselTable;
	}
}
