/*
 * Gives Gson one case-tolerant adapter per enum type through FACTORY. The constructor builds both
 * lookup maps once from the enum's constants. read tries the exact text and then its lowercase
 * form, and write maps back through toName.
 */
package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Enum values of feeds, read leniently: a value matches a constant's @SerializedName, or its name
 * in any letter case ("featured", "FEATURED" and "Featured" all give FEATURED). Other values read
 * as null. Writing uses the @SerializedName, else the constant's name.
 */
public final class CommonTypeAdapter<E extends Enum<E>> extends TypeAdapter<E> {

	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings({"unchecked", "rawtypes"})
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<? super T> rawType = type.getRawType();
			// Non-enum types get null, so Gson tries its other factories; Enum itself has no
			// constants to map.
			if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
				return null;
			}
			// A constant with a body belongs to an anonymous subclass that is not isEnum, so that
			// subclass's enum class is used instead.
			if (!rawType.isEnum()) {
				rawType = rawType.getSuperclass();
			}
			return (TypeAdapter<T>) new CommonTypeAdapter(rawType);
		}
	};

	private final Map<String, E> byName = new HashMap<String, E>();
	private final Map<E, String> toName = new HashMap<E, String>();

	private CommonTypeAdapter(Class<E> enumClass) {
		for (E constant : enumClass.getEnumConstants()) {
			String name = constant.name();
			try {
				SerializedName serializedName = enumClass.getField(name).getAnnotation(SerializedName.class);
				if (serializedName != null) {
					name = serializedName.value();
				}
			} catch (NoSuchFieldException e) {
				// constants are always public fields
			}
			toName.put(constant, name);
			byName.put(name, constant);
		}
		// Lowercase names go in only where the key is free, so a serialized name wins a clash:
		// with constant A serialized as "b", the key "b" keeps A rather than constant B.
		for (E constant : enumClass.getEnumConstants()) {
			String key = constant.name().toLowerCase();
			if (!byName.containsKey(key)) {
				byName.put(key, constant);
			}
		}
	}

	@Override
	public E read(JsonReader in) throws IOException {
		if (in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		String value = in.nextString();
		E constant = byName.get(value);
		// With a constant TOP serialized as "Main", the texts "Main", "TOP" and "top" read TOP.
		// "MAIN" gives null unless another constant is named MAIN, because it lowercases to
		// "main".
		return constant != null ? constant : byName.get(value.toLowerCase());
	}

	@Override
	public void write(JsonWriter out, E value) throws IOException {
		out.value(value == null ? null : toName.get(value));
	}
}
