/*
 * Gson adapter that writes an android.net.Uri as its string form and reads it back through
 * StringUtils2.parseUri, with JSON null mapping to a null Uri in both directions. It is meant to
 * be registered through the static factory, which supplies the adapter only for Uri types and
 * their subclasses.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils2;

import java.io.IOException;

public final class UriTypeAdapter extends TypeAdapter<Uri> {


    private final TypeToken<?> typeToken;
    private final Gson gson;

    public UriTypeAdapter(Gson gson, TypeToken<?> type) {
        this.gson = gson;
        typeToken = type;
    }

    public static final TypeAdapterFactory factory = new TypeAdapterFactory() {
        @SuppressWarnings("unchecked")
// the runtime check guarantees that 'T' is a Uri
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Returning null tells Gson this factory does not handle the type, so Gson tries its
            // other factories.
            return !Uri.class.isAssignableFrom(type.getRawType())
                    ? null
                    : (TypeAdapter<T>) new UriTypeAdapter(gson, type);
        }
    };

    @Override
    public Uri read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            // Consumes the null token so the reader is positioned at the next value.
            in.nextNull();
            return null;
        }
        String uri = in.nextString();
        return StringUtils2.parseUri("UrlTypeAdapter", uri);
    }

    @Override
    public void write(JsonWriter writer, Uri uri) throws IOException {
        if (uri != null) {
            // Writes the Uri's toString form, the same string read() later parses.
            writer.value(uri.toString());
        } else {
            writer.nullValue();
        }
    }
}
