/*
 * Reads the book list JSON into BibleBook items through BibleListParser.
 */
package com.lanmetra.thechurchapp.handlers.bible;

public class BibleBookParser extends BibleListParser<BibleBook> {
	public BibleBookParser() {
		super(BibleBook.class);
	}
}
