/*
 * Gson adapter that reads provider objects whose concrete class is chosen by their "auth_handler"
 * value. The factory hands it any AuthProvider type. Each object is first read as a JsonObject, an
 * instance of the matching class is created, and the provider's own builder fills it. Writing
 * emits nothing.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.util.StringUtils2;

import java.io.IOException;

public final class AuthProviderTypeAdapter extends TypeAdapter<Object>
{
 	private final Gson gson;
 	private final TypeToken<?> typeToken;
 	
 	public static final TypeAdapterFactory factory = new TypeAdapterFactory()
 	{
 		@Override
 		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
 		{
 			// Claims AuthProvider and its subclasses; returning null lets Gson use other adapters
 			// for every other type.
 			return !AuthProvider.class.isAssignableFrom(type.getRawType()) ? null : (TypeAdapter<T>) new AuthProviderTypeAdapter(gson, type);
 		}
 	};
 	
 	public AuthProviderTypeAdapter(Gson gson, TypeToken<?> typeToken) 
 	{
 		this.gson = gson;
 		this.typeToken = typeToken;
 	}
 	
 	private AuthProvider createProvider(String handlerStr)
 	{
 		AuthProvider provider = null;
 		// Only "browser", "facebook_sdk" and "google_sdk" are recognised; a missing or other value
 		// yields null, so that list entry becomes null.
 		if (handlerStr != null)
		{
			if (handlerStr.equals("browser"))
				provider =  new AuthProvider();
			else if (handlerStr.equals("facebook_sdk"))
				provider = new FacebookAuthProvider();
			else if (handlerStr.equals("google_sdk"))
				provider = new GoogleAuthProvider();
		}
 		return provider;
 	}
 	
 	public AuthProvider readProvider(JsonReader reader) throws IOException 
 	{
 		// A JSON null is consumed and read as a null provider.
 		if (reader.peek() == JsonToken.NULL) 
 		{
 			reader.nextNull();
 			return null;
 		}

 		JsonObject data = (JsonObject) gson.getAdapter(JsonObject.class).read(reader);
 		String handlerStr = StringUtils2.getString(data, "auth_handler");
 		AuthProvider provider = createProvider(handlerStr);
 		if (provider != null)
 		{
 			GsonBuilder gsonBuilder = provider.createGsonBuilder();
 			// The returned object is ignored because the builder's InstanceCreator fills provider
 			// itself.
 			gsonBuilder.create().fromJson(data, provider.getClass());
 		}
 		
 		return provider;
 	}
 	
 	public void writeProvider(JsonWriter writer, AuthProvider provider) 
 	{
 		// We never need to write back json for AuthProvider
 	}

	@Override
	public Object read(JsonReader jsonReader) throws IOException
	{
		return readProvider(jsonReader);
	}

	@Override
	public void write(JsonWriter jsonWriter, Object authProvider)
	{
		writeProvider(jsonWriter, (AuthProvider) authProvider);
	}
}
