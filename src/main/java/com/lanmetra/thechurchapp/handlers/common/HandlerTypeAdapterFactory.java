package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads and writes fields declared as ActionHandler or NavigationHandler (such as the "actions"
 * of a navigation item) as the concrete handler their JSON names. Reading builds the handler
 * through ActionHandler.CreateHandler(JsonObject) and fills it with the handler's own Gson
 * builder; a handler name nobody knows reads as null. Only those two declared types are claimed:
 * an object being filled in place through its own InstanceCreator (the structure, a handler
 * parsing its feed) keeps its reflective adapter.
 */
public final class HandlerTypeAdapterFactory implements TypeAdapterFactory {

	public static final HandlerTypeAdapterFactory INSTANCE = new HandlerTypeAdapterFactory();

	private HandlerTypeAdapterFactory() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
		Class<? super T> rawType = type.getRawType();
		if (rawType != ActionHandler.class && rawType != NavigationHandler.class) {
			return null;
		}
		final boolean navigationOnly = rawType == NavigationHandler.class;
		final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

		return (TypeAdapter<T>) new TypeAdapter<ActionHandler>() {
			@Override
			public void write(JsonWriter out, ActionHandler handler) throws IOException {
				if (handler == null) {
					out.nullValue();
				} else {
					elementAdapter.write(out, new JsonParser().parse(handler.toJson()));
				}
			}

			@Override
			public ActionHandler read(JsonReader in) throws IOException {
				JsonElement element = elementAdapter.read(in);
				if (element == null || !element.isJsonObject()) {
					return null;
				}
				JsonObject json = element.getAsJsonObject();
				ActionHandler handler = ActionHandler.CreateHandler(json);
				if (handler == null || (navigationOnly && !(handler instanceof NavigationHandler))) {
					return null;
				}
				handler.createGsonBuilder().registerTypeAdapterFactory(INSTANCE).create().fromJson(json, handler.getClass());
				return handler;
			}
		};
	}
}
