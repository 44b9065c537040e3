package com.lanmetra.thechurchapp.handlers.subtabs;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * Handler "subtabs": its feed lists the sub-tabs, each row opening its own handler.
 * It is shown as a table.
 */
public class SubtabsHandler extends TableHandler {

	public SubtabsHandler() {
		super();
		type = HandlerType.SubTabs;
	}
}
