package com.lanmetra.util.adapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Flags of feeds, read leniently: true, "true", "1", "yes" and any non-zero number are true;
 * false, "false", "0", "", other strings and zero are false. Null stays null for Boolean and is
 * false for boolean. Writes plain JSON booleans.
 */
public final class UtilTypeAdapter extends TypeAdapter<Boolean> {

	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<? super T> rawType = type.getRawType();
			if (rawType != Boolean.class && rawType != boolean.class) {
				return null;
			}
			return (TypeAdapter<T>) new UtilTypeAdapter(rawType == boolean.class);
		}
	};

	private final boolean primitive;

	private UtilTypeAdapter(boolean primitive) {
		this.primitive = primitive;
	}

	@Override
	public Boolean read(JsonReader in) throws IOException {
		JsonToken token = in.peek();
		switch (token) {
			case NULL:
				in.nextNull();
				return primitive ? Boolean.FALSE : null;
			case BOOLEAN:
				return in.nextBoolean();
			case NUMBER:
				return in.nextDouble() != 0;
			case STRING:
				String value = in.nextString().trim();
				return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
			default:
				in.skipValue();
				return primitive ? Boolean.FALSE : null;
		}
	}

	@Override
	public void write(JsonWriter out, Boolean value) throws IOException {
		if (value == null) {
			out.nullValue();
		} else {
			out.value(value.booleanValue());
		}
	}
}
