package com.lanmetra.thechurchapp.handlers.more;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * Handler "more": its feed lists further items, each row opening its own handler.
 * It is shown as a table.
 */
public class MoreHandler extends TableHandler {

	public MoreHandler() {
		super();
		type = HandlerType.MoreInfo;
	}
}
