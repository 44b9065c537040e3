package com.lanmetra.thechurchapp.handlers.bible;

/**
 * One entry of a book's chapter list: the chapter number as text, such as "3", and its display
 * name.
 */
public class BibleChapter {
	public String id;
	public String name;
}
