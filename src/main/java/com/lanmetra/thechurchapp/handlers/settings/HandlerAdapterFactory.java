package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapterFactory;

/**
 * The adapters of a settings feed: settings are read as their concrete type (SettingTypeAdapter),
 * and handler fields, such as a row's actions, as the handler their JSON names
 * (HandlerTypeAdapterFactory).
 */
public class HandlerAdapterFactory {

    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            TypeAdapter<T> adapter = SettingTypeAdapter.FACTORY.create(gson, typeToken);
            return adapter != null ? adapter : HandlerTypeAdapterFactory.INSTANCE.create(gson, typeToken);
        }
    };
}
