package com.lanmetra.thechurchapp.handlers.bible;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Bible list, a JSON array of objects such as {"id":"GEN","name":"Genesis"}, into items
 * of the subclass's type.
 */
public abstract class BibleListParser<T> {
	private final Class<T> itemClass;
	
	protected BibleListParser(Class<T> itemClass) {
		this.itemClass = itemClass;
	}
	
	/**
	 * Input that is not a JSON array throws, so the caller can show its error page.
	 */
	public List<T> parse(String json) {
		List<T> items = new ArrayList<T>();
		Gson gson = new Gson();
		for (JsonElement element : new JsonParser().parse(json).getAsJsonArray()) {
			items.add(gson.fromJson(element, itemClass));
		}
		return items;
	}
}
