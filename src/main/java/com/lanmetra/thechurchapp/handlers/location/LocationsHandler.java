package com.lanmetra.thechurchapp.handlers.location;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * Handler "locations": its feed lists the locations, each row opening its own handler.
 * It is shown as a table.
 */
public class LocationsHandler extends TableHandler {

	public LocationsHandler() {
		super();
		type = HandlerType.Locations;
	}
}
