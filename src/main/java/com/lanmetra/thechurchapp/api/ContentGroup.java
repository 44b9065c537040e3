package com.lanmetra.thechurchapp.api;

import java.util.List;

/**
 * A section of content: the items shown under one section header.
 */
public interface ContentGroup {

	List<?> getItems();
}
