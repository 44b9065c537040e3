package com.lanmetra.thechurchapp.handlers.bible;

/**
 * One entry of the Bible's book list: the book's id, such as "GEN", and its display name.
 */
public class BibleBook {
	public String id;
	public String name;
}
