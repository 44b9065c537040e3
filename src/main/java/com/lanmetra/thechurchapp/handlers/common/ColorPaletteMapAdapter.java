package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ColorPaletteMap;
import com.lanmetra.util.StringUtils2;

import java.io.IOException;
import java.util.Map;

/**
 * (De)serializes ColorPaletteMap; values may be palette objects or "{{colors:key}}" references to
 * another entry.
 */
public class ColorPaletteMapAdapter extends TypeAdapter {


	//region Type Adapter Factory

	/**
	 * This is the factory that will be called by Gson when our TypeAdapter is needed
	 */
	public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
		@SuppressWarnings("unchecked")
		@Override
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

			if (ColorPaletteMap.class.isAssignableFrom(type.getRawType()) == false) {
				// Returning null lets Gson try the next factory.
				return null; // this class only serializes 'ColorPaletteMap' and it's subtypes
			}

			TypeAdapter<?> adapter = gson.getDelegateAdapter(this, type);

			return (TypeAdapter<T>) new ColorPaletteMapAdapter(gson, type, adapter);
		}
	};

	//endregion


	//region Members

	/**
	 * The Gson library to use
	 */
	private final Gson gson;
	/**
	 * The generic type
	 */
	private final TypeToken<?> typeToken;
	/**
	 * The generic adapter for that specific type
	 */
	private final TypeAdapter delegateAdapter;

	//endregion

	//region Constructor

	/**
	 * This type adapter will be used to handle the serialization of any 'ColorPaletteMap' or its subtype.
	 *
	 * @param gson            The Gson library to use
	 * @param typeToken       The generic type
	 * @param delegateAdapter The generic adapter for that specific type
	 */
	public ColorPaletteMapAdapter(Gson gson, TypeToken<?> typeToken, TypeAdapter delegateAdapter) {
		this.gson = gson;
		this.typeToken = typeToken;
		this.delegateAdapter = delegateAdapter;
	}

	//endregion

	//region Serialization

	public ColorPaletteMap readMap(JsonReader reader)
			throws IOException {

		ColorPaletteMap data = null;

		// A JSON null reads as a null map.
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
		} else {

			JsonElement jsonElement = gson.getAdapter(JsonObject.class).read(reader);
			data = new ColorPaletteMap();

			JsonObject jsonObject = null;
			if (jsonElement.isJsonObject()) {
				jsonObject = jsonElement.getAsJsonObject();
			}
			Gson gsonColorPalette = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

			if (jsonObject != null) {

				// Only the exact ColorPaletteMap type is filled; subtypes come back as an empty
				// map.
				if (typeToken.getRawType() == ColorPaletteMap.class) {
					// First pass: only object values become palettes, and string references are
					// skipped here.
					for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
						if (entry.getKey() instanceof String && entry.getValue() instanceof JsonObject) {
							String key = entry.getKey().toString();
							if (entry.getValue() instanceof JsonObject) {
								JsonObject jsonElementValue = (JsonObject) entry.getValue();
								ColorPalette val = gsonColorPalette.fromJson(jsonElementValue, ColorPalette.class);
								data.put(key, val);
							}
						}
					}
					// entries that reference another palette by template key share that palette
					for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
						String key = null;
						if (entry.getKey() instanceof String) {
							key = entry.getKey().toString();
						}
						String str = StringUtils2.getJsonString(jsonObject, key);
						str = StringUtils2.parseTemplateKey(str, "colors");
						if (StringUtils2.isNotEmpty(str) && data.get(str) != null) {
							data.put(key, data.get(str));
						}
					}
				}


			}
		}
		return data;
	}

	/**
	 * Write the map, using template references where a template mapping exists
	 *
	 * @param writer The writer to use
	 * @param array  The map to write
	 * @throws IOException
	 */
	public void writeMap(JsonWriter writer, ColorPaletteMap array) throws
			IOException {

		if (array != null) {
			Map<String, String> templateMapping = array.getTemplateMapping();
			writer.beginObject();

			Gson gsonColorPalette = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();


			for (Map.Entry<String, ColorPalette> entry : array.entrySet()) {
				String key = entry.getKey();
				try {
					writer.name(key);
					// A mapped key is written back as a reference, e.g. "{{colors:a}}", rather
					// than as the palette object.
					String templateKey = templateMapping.get(key);
					if (StringUtils2.isNotEmpty(templateKey)) {
						writer.value(String.format("{{colors:%s}}", templateKey));
					} else {
						gsonColorPalette.toJson(entry.getValue(), ColorPalette.class, writer);
					}

				} catch (Exception e) {
				}
			}
			writer.endObject();
		} else {
			writer.nullValue();
		}
	}


	//endregion

	//region Implementation of type adapter methods

	@Override
	public Object read(JsonReader in) throws IOException {
		return readMap(in);
	}

	@Override
	public void write(JsonWriter out, Object value) throws IOException {
		writeMap(out, (ColorPaletteMap) value);
	}

	//endregion


}
