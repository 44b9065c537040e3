/*
 * Gson adapter that chooses the Setting subclass from each object's "type" field: "bool" or no
 * type gives BooleanSetting, "string" gives StringSetting, and any other type reads as null.
 * Reading buffers the whole object, lets the new setting fill itself with its own Gson builder,
 * then lays any value saved in preferences over it. Writing also goes through the setting's own
 * builder. FACTORY serves Setting and all of its subclasses.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils2;

import java.io.IOException;

public class SettingTypeAdapter extends TypeAdapter<Setting> {
    public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            Class<?> rawType = typeToken.getRawType();
            if (!Setting.class.isAssignableFrom(rawType)) {
                // Returning null lets Gson try other factories for types that are not settings.
                return null;
            }

            return (TypeAdapter<T>) new SettingTypeAdapter(gson, typeToken);
        }
    };

    private final Gson gson;
    private final TypeToken<?> typeToken;

    public SettingTypeAdapter(Gson gson, TypeToken<?> typeToken) {
        this.gson = gson;
        this.typeToken = typeToken;
    }

    private Setting createSetting(String type) {
        Setting setting = null;
        if (type == null || type.equals("bool")) {
            setting = new BooleanSetting();
        } else if (type.equals("string")) {
            setting = new StringSetting();
        }
        return setting;
    }

    public Setting readSetting(JsonReader jsonReader) throws IOException {
        final Setting setting;
        if (jsonReader.peek() == JsonToken.NULL) {
            setting = null;
            jsonReader.nextNull();
        } else {
            // The whole object is read first so "type" can be found whatever the key order.
            JsonObject jsonObject = gson.getAdapter(JsonObject.class).read(jsonReader);

            String typeString = StringUtils2.getString(jsonObject, "type");
            setting = this.createSetting(typeString);
            if (setting != null) {
                // The result is discarded because the setting's InstanceCreator makes Gson fill
                // setting itself; this builder does not register FACTORY, so it does not loop back
                // into this adapter.
                setting.createGsonBuilder().create().fromJson(jsonObject, setting.getClass());
                // A value saved on the device replaces the one just parsed from JSON.
                setting.applySavedValue();
            }
        }

        return setting;
    }

    public void writeSetting(JsonWriter jsonWriter, Setting setting) throws IOException {
        if (setting == null) {
            jsonWriter.nullValue();
        } else {
            // Uses the setting's own builder instead of gson, which would hand this same adapter
            // back for the setting.
            setting.createGsonBuilder().create().toJson(setting, setting.getClass(), jsonWriter);
        }
    }

    @Override
    public Setting read(JsonReader jsonReader) throws IOException {
        return readSetting(jsonReader);
    }

    @Override
    public void write(JsonWriter jsonWriter, Setting setting) throws IOException {
        writeSetting(jsonWriter, setting);
    }
}
