/*
 * Describes one configured login provider and owns its token. The token is cached in the token
 * field and persisted in shared preferences under "AuthProvider_" plus the provider id. getToken
 * loads it lazily, while setToken merges in new values, derives the Bearer header and saves. A
 * login runs either interactively, through the choice screen or straight into the browser, or
 * silently by POSTing the stored sap token to token_url. Progress goes out as LOADING and FINISHED
 * local broadcasts, and loginInProgress stops a second login until FINISHED is sent.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.http.HttpCallback;
import com.lanmetra.util.http.HttpOptions;
import com.lanmetra.util.http.HttpTask;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class AuthProvider
{
	/**
	 * Carried in the "eventType" extra of INTENT_EVENT broadcasts; NONE is never sent here.
	 */
	public enum EventType { NONE, FINISHED, LOADING }
	
	public static final String INTENT_EVENT = "authProviderEvent";
	
	@SerializedName("authproviderid")
	@Expose
    public String providerId;

	@SerializedName("login_title")
	@Expose
    public String loginTitle;

	@SerializedName("title")
	@Expose
    public String title;
	
	@SerializedName("enable_login")
	@Expose
    public boolean enableLogin;
	
	@SerializedName("basic_auth_host")
	@Expose
    public String basicAuthHost;
	
	@SerializedName("basic_auth_creds")
	@Expose
    public String basicAuthCreds;
	
	@SerializedName("login_cookie_host")
	@Expose
    public String loginCookieHost;
	
	/**
	 * Hosts this provider's credentials apply to; a null or empty list allows every URI.
	 */
	@SerializedName("content_domain")
	@Expose
    public List<String> contentDomains;
	
	@SerializedName("color")
	@Expose
    public String color;
	
	@SerializedName("auth_url")
	@Expose
    public String authUrl;
	
	@SerializedName("token_url")
	@Expose
    public String tokenUrl;
	
	/**
	 * Not exposed to Gson, so configuration never sets it; null means not yet loaded, or logged
	 * out.
	 */
	public AuthToken token = null;
	
	private boolean loginInProgress = false;
	
	private void loadToken()
	{
		String key = String.format("AuthProvider_%s", this.providerId);
		String json = TheChurchApp.getPreferences().getString(key, null);
		if (StringUtils2.isNotEmpty(json))
		{
			// An existing token is parsed into rather than replaced, so stored fields overwrite
			// it; with no stored value the token is left unchanged.
			if (this.token == null)
				this.token = new AuthToken();
			
			this.token.parse(json);
		}
	}
	
	private void saveToken()
	{
		String key = String.format("AuthProvider_%s", this.providerId);
		// A null token removes the key, so clearing the session also clears the stored copy.
		String json = this.token != null ? this.token.serialize() : null;

		SharedPreferences.Editor prefsEditor = TheChurchApp.getPreferences().edit();
        if (json != null)
            prefsEditor.putString(key, json);
        else
            prefsEditor.remove(key);
        prefsEditor.commit();

	}
	
	public GsonBuilder createGsonBuilder()
	{
		final AuthProvider provider = this;
		// Only @Expose fields are read. The InstanceCreator returns this object, so fromJson fills
		// the provider the adapter already created, keeping its subclass, instead of building a
		// new one.
		GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
		// Fill this instance instead of creating a new one
		gsonBuilder.registerTypeAdapter(getClass(), new InstanceCreator<AuthProvider>()
		{
			@Override
			public AuthProvider createInstance(Type type)
			{
				return getProvider(type);
			}
			
			private AuthProvider getProvider(Type type)
			{
				return provider;
			}
		});
		return gsonBuilder;
	}
	
	public AuthToken setToken(AuthToken newToken)
	{
		// A null token leaves the current one untouched and returns it.
		if (newToken == null)
			return token;
		
		// The new token is copied through its JSON form into the existing one, so fields absent
		// from the new token keep their old values.
		String json = newToken.serialize();
		if (StringUtils2.isNotEmpty(json) && getToken() == null)
			this.token = new AuthToken();
		this.token.parse(json);
		
		String sapToken = newToken.sapToken;
		if (StringUtils2.isNotEmpty(sapToken))
		{
			ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(sapToken);
		}
		
		String accessToken = newToken.accessToken;
		// The header is set only when token_type equals "Bearer"; for example, access token "abc"
		// gives "Bearer abc". Any other type keeps the previous header.
		if (StringUtils2.isNotEmpty(accessToken) && FormatUtil.equalsNullSafe(newToken.tokenType, "Bearer"))
			this.token.authorizationHeader = String.format("%s %s", "Bearer", accessToken);
		
		// Save the session data to the SharedPreferences so it's available after app restart.
		saveToken();
		
		return token;
	}
	
	public void launchBrowser(Context context)
	{
		AuthBrowserHandler handler = new AuthBrowserHandler();
		handler.authProviderId = providerId;
		// A missing auth_url gives a null content URI.
		handler.contentUri = authUrl != null ? Uri.parse(authUrl) : null;
        handler.navigate(context);
	}
	
    public boolean isUriAllowed(Uri uri)
    {
    	if (this.contentDomains == null || this.contentDomains.isEmpty())
			return true;
    	else
    	{
			for (String contentDomain : this.contentDomains) 
			{
				// A URI without a host matches no domain.
				if (hostMatchesDomain(uri.getHost(), contentDomain))
					return true;
			}
			return false;
    	}
    }
    
    private static boolean hostMatchesDomain(String host, String domain)
    {
    	if (host == null || StringUtils2.isEmpty(domain))
    		return false;
    	// A leading dot matches subdomains only: ".example.org" matches "a.example.org" but not
    	// "example.org", while "example.org" matches both.
    	if (domain.startsWith("."))
    		return host.endsWith(domain);
    	return host.equals(domain) || host.endsWith("." + domain);
    }
	
	public void logout()
	{
		clearSession(true);
	}
	
	public void clearSession(boolean broadcast)
	{
		this.token = null;
		saveToken();
		
		if (loginCookieHost != null)
		{
			// Delete the auth cookie also
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(loginCookieHost);
			if (!TextUtils.isEmpty(cookie))
			{
				String[] cookies = TextUtils.split(cookie, ";");
				for (String cookieInfo : cookies) 
				{
					// Each cookie of loginCookieHost is overwritten by name with an empty quoted
					// value; for "sid=1; lang=en", both sid and lang are reset.
					String[] info = TextUtils.split(cookieInfo.trim(), "=");
					if (info.length > 0)
						cookieManager.setCookie(loginCookieHost, info[0] + "=''");
				}
			}
		}
		
		// logout passes true so open auth screens close; beginLogin passes false.
		if (broadcast)
			broadcastFinished(false);
	}
	
	public boolean login(String sapId, List<String> authproviderids , boolean isInteractive)
	{
		// A second call while a login runs starts nothing and still returns true. The flag is
		// cleared by broadcastFinished, by loginWithSapToken when no sap token exists, or when no
		// provider is enabled.
		if (loginInProgress)
			return true;
		
		// Set before branching, so every path below must clear it or leave that to
		// broadcastFinished.
		loginInProgress = true;

		String sapToken = ApplicationInstance.getCurrentInstance().getAppUser().getSapToken();
		if (isInteractive)
		{
			// Launch the login UI
			AuthLoginHandler handler = new AuthLoginHandler();
			handler.authProviderId = providerId;	// This is just the provider that initiated the login. 
			handler.authProviderIds = authproviderids;
			handler.sapId = sapId;
			List<AuthProvider> enabledProviders = handler.getEnabledProviders();
			// An id filter that matches no enabled provider is dropped, and every enabled provider
			// is offered instead.
			if (enabledProviders.size() <= 0)
			{
				// This configuration is invalid.  just show all providers.
				handler.authProviderIds = null;
				enabledProviders = handler.getEnabledProviders();
			}
			
			// More than one provider opens the choice screen, exactly one goes straight to its
			// browser, and none clears the flag; every interactive case returns true.
			if (enabledProviders.size() > 1)
			{
				// Show a screen with options
				handler.navigate(TheChurchApp.getInstance());
			}
			else if (enabledProviders.size() > 0)
			{
				// Just go straight to the browser
				AuthProvider firstProvider = enabledProviders.get(0);
				ApplicationInstance.getCurrentInstance().getAuthManager().beginLogin(TheChurchApp.getCurrentActivity(), handler.authProviderId, handler.sapId, firstProvider);
			}
			else
				loginInProgress = false;
			return true;
		}
		
		// A silent login needs a sap token already held by the app user; without one this returns
		// false.
		if (!StringUtils2.isNotEmpty(sapToken))
		{
			// We don't have enough credentials to do this non-interactively
			return false;
		}
		
		// Log in non-interactively using the sap_token
		if (StringUtils2.isEmpty(ApplicationInstance.getCurrentInstance().getAuthManager().pendingProviderId))
			ApplicationInstance.getCurrentInstance().getAuthManager().pendingProviderId = this.providerId;
		loginWithSapToken();
		return true;
	}
	
	public void loginWithSapToken() 
	{
		// Log in non-interactively using the sap_token
		String sapToken = ApplicationInstance.getCurrentInstance().getAppUser().getSapToken();
		if (!StringUtils2.isNotEmpty(sapToken))
		{
			// We don't have enough credentials to do this non-interactively
			loginInProgress = false;
			return;
		}
		
		// Form body example: sap token "a b" with sap id "7" gives "sap_token=a%20b&sapid=7".
		String params = String.format("%s=%s", "sap_token", Uri.encode(sapToken));
		String sapId = ApplicationInstance.getCurrentInstance().getAuthManager().sapId;
		if (StringUtils2.isNotEmpty(sapId))
			params = String.format("%s&sapid=%s", params, Uri.encode(sapId));
		requestToken(params);
	}
	
	public void requestToken(String params) 
	{
		// Without a token_url the login fails at once.
		if (!StringUtils2.isNotEmpty(this.tokenUrl))
		{
			broadcastFinished(false);
			return;
		}
		
		HttpOptions options = new HttpOptions();
		options.contentType = "application/x-www-form-urlencoded";
		options.method = "POST";
		try
		{
			options.body = params.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Not going to happen.
			broadcastFinished(false);
			return;
		}
		
		// LOADING goes out before the request, which also closes the provider-choice screen.
		broadcastLoading();
		
		new HttpTask(new HttpCallback()
		{
			@Override
			public void onStringResult(String s)
			{
				// Parses URL-style parameters from the text and stores the token directly on this
				// provider, bypassing AuthManager.
				String params = NetworkUtil.toJsonParams(s);
				AuthToken token = new AuthToken();
				if (token.parse(params))
					setToken(token);
			}

			@Override
			public void onResponse(byte[] bytes, int statusCode, Map<String, String> headers)
			{
				AuthToken token = new AuthToken();
				// Only a 200 whose body parses goes to AuthManager, which decides whether the
				// login finished; anything else reports failure.
				if (statusCode == 200 && bytes != null && token.parse(new String(bytes)))
					ApplicationInstance.getCurrentInstance().getAuthManager().setProviderToken(providerId, token);
				else
	                broadcastFinished(false);
			}
			
		}).request(this.tokenUrl, null, options);
	}

	public List<Header> getHeaders()
	{
		AuthToken token = getToken();
		return token != null ? token.getHeaders() : null;
	}
	
	// The names the callers use for the members above; a handler without an address (the login page handler keeps its
	// page apart) matches no content domain.
	public boolean supportsUri(Uri uri) { return isUriAllowed(uri != null ? uri : Uri.EMPTY); }
	public List<Header> getAuthHeaders() { return getHeaders(); }
	public boolean refreshCredentials(String sapId, List<String> authproviderids, boolean isInteractive) { return login(sapId, authproviderids, isInteractive); }
	public void clearTokens() { clearSession(false); }
	
	/** The Authorization header value of the stored token, such as "Bearer abc", or null. */
	public String getAuthorization()
	{
		AuthToken token = getToken();
		return token != null ? token.authorizationHeader : null;
	}
	
	public AuthToken getToken()
	{
		// While no token is held, each call reads preferences again.
		if (this.token == null)
			loadToken();
		return this.token;
	}
	
	public void broadcastLoading()
	{
		Intent intent = new Intent(INTENT_EVENT);
		intent.putExtra("eventType", EventType.LOADING);
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).sendBroadcast(intent);
	}
	
	public void broadcastFinished(boolean success)
	{
		// Cleared before sending, so a receiver may start a new login straight away.
		loginInProgress = false;
		
		Intent intent = new Intent(INTENT_EVENT);
		intent.putExtra("eventType", EventType.FINISHED);
		intent.putExtra("success", success);
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).sendBroadcast(intent);

	}
}
