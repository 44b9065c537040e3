package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

import org.xml.sax.SAXException;

/**
 * Parses a feed (XML) into the handler that requested it.
 */
public interface ContentParser {

	void parse(String content, ActionHandler handler) throws SAXException;
}
