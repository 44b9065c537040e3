/*
 * Reads a book's chapter list JSON into BibleChapter items through BibleListParser.
 */
package com.lanmetra.thechurchapp.handlers.bible;

public class BibleChapterParser extends BibleListParser<BibleChapter> {
	public BibleChapterParser() {
		super(BibleChapter.class);
	}
}
