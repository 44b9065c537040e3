package com.lanmetra.thechurchapp.auth;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.util.StringUtils2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * A provider's session: the sap token, the OAuth style access token and its type, and the
 * Authorization header built from them. Read from the token_url reply or from the login page's
 * redirect parameters (as JSON), and stored by AuthProvider in its serialized form.
 */
public class AuthToken
{
	@SerializedName("sap_token")
	@Expose
	public String sapToken;
	
	@SerializedName("access_token")
	@Expose
	public String accessToken;
	
	@SerializedName("token_type")
	@Expose
	public String tokenType;
	
	@SerializedName("authorization_header")
	@Expose
	public String authorizationHeader;
	
	/**
	 * Fills this token from a JSON object. Keys the JSON lacks keep their current values. Returns
	 * false, changing nothing, when the text is not a JSON object.
	 */
	public boolean parse(String json)
	{
		if (!StringUtils2.isNotEmpty(json))
			return false;
		
		try
		{
			JsonElement element = new JsonParser().parse(json);
			if (element == null || !element.isJsonObject())
				return false;
			
			final AuthToken token = this;
			GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
			gsonBuilder.registerTypeAdapter(AuthToken.class, new InstanceCreator<AuthToken>()
			{
				@Override
				public AuthToken createInstance(Type type)
				{
					return token;
				}
			});
			gsonBuilder.create().fromJson(element, AuthToken.class);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public String serialize()
	{
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
	}
	
	/** The request headers this token grants: its Authorization header, when it has one. */
	public List<Header> getHeaders()
	{
		List<Header> headers = new ArrayList<Header>();
		if (StringUtils2.isNotEmpty(authorizationHeader))
			headers.add(new BasicHeader("Authorization", authorizationHeader));
		return headers;
	}
}
