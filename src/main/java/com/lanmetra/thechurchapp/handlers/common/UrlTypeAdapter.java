/*
 * Gson adapter that writes a java.net.URL as its string form and reads it back through
 * StringUtils2.parseUrl, with JSON null mapping to a null URL in both directions. It is meant to
 * be registered through the static factory, which supplies the adapter only for URL types.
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
import java.net.URL;

public final class UrlTypeAdapter extends TypeAdapter<URL> {


    private final TypeToken<?> typeToken;
    private final Gson gson;

    public UrlTypeAdapter(Gson gson, TypeToken<?> type) {
        this.gson = gson;
        typeToken = type;
    }

    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
// the runtime check guarantees that 'T' is a URL
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so Gson tries its
            // other factories.
            return !URL.class.isAssignableFrom(type.getRawType())
                    ? null
                    : (TypeAdapter<T>) new UrlTypeAdapter(gson, type);
        }
    };

    @Override
    public URL read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            // Consumes the null token so the reader is positioned at the next value.
            in.nextNull();
            return null;
        }
        String url = in.nextString();
        return StringUtils2.parseUrl("UrlTypeAdapter", url);
    }

    @Override
    public void write(JsonWriter writer, URL url) throws IOException {
        if (url != null) {
            // Writes the URL's toString form, the same string read() later parses.
            writer.value(url.toString());
        } else {
            writer.nullValue();
        }
    }
}
