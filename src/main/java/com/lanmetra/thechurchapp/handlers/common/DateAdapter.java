/*
 * Gson adapter for Date and its subclasses; for any other type the factory returns null, so Gson
 * falls back to its other adapters. A JSON null reads and writes as null, a read string goes to
 * StringUtils2.parseDate, and writing uses a pattern whose z gives a zone name such as PST.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils2;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reads and writes dates as strings
 *
 */
public final class DateAdapter extends TypeAdapter {

	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

			if (Date.class.isAssignableFrom(type.getRawType()) == false) {
				return null; // this class only serializes 'Date' and it's subtypes
			}

			return (TypeAdapter<T>) new DateAdapter(gson, type);
		}
	};

	/**
	 * The Gson library to use
	 */
	private final Gson gson;
	/**
	 * The generic type
	 */
	private final TypeToken<?> typeToken;


	public DateAdapter(Gson gson, TypeToken<?> typeToken) {
		this.gson = gson;
		this.typeToken = typeToken;
	}

	/**
	 * JsonReader.nextString also accepts number tokens; other tokens, such as objects, throw
	 * IllegalStateException.
	 */
	public Date readDate(JsonReader reader) throws IOException {
		Date data = null;
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
		} else {
			// assume string date
			String str = reader.nextString();
			data = StringUtils2.parseDate("DateTypeAdapter", str);
		}
		return data;
	}


	public void writeDate(JsonWriter writer, Date date) throws IOException {

		if (date != null) {
			// Built on each call with the default locale and time zone, so output depends on
			// device settings.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
			writer.value(sdf.format(date));
		} else {
			writer.nullValue();
		}
	}

	@Override
	public Object read(JsonReader in) throws IOException {
		return readDate(in);
	}

	@Override
	public void write(JsonWriter out, Object value) throws IOException {
		writeDate(out, (Date) value);
	}

}
