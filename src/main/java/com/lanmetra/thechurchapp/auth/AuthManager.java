/*
 * Holds the provider list read from configuration JSON and coordinates logins across providers.
 * beginLogin records which provider started the login and the sap id, then clears the chosen
 * provider's session and opens its browser. setProviderToken receives each new token and stores
 * the sap token on the app user. It then either finishes the pending provider or makes it log in
 * again with that sap token. Lookups, the logged-in check and logout all walk the same list, which
 * stays null until loadProviders runs.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.DateAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerTypeAdapterFactory;
import com.lanmetra.thechurchapp.handlers.common.UriTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.UrlTypeAdapter;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager;
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesType;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtils2;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AuthManager 
{
	/**
	 * Static, so it is shared by all instances; it is set to null when the last handler had no
	 * authProviderId.
	 */
	public static String lastHandlerJson = null;
	
	private List<AuthProvider> providers = null;
	
	/**
	 * Id of the provider that started the current login; reset to null when that login ends,
	 * whether it succeeded or failed.
	 */
	public String pendingProviderId = null;
	public String sapId = null;
	
	public List<AuthProvider> getProviders()
	{
		return this.providers;
	}
	
	public void beginLogin(Context context, String pendingProviderId, String sapId, AuthProvider provider)
	{
		// pendingProviderId is the provider id that initiated the login.
		// usually this will be the same as provider.providerId.
		// but in cases where the provider responds with multiple options ("Auth login" screen), this could be different.  
		this.pendingProviderId = pendingProviderId;
		this.sapId = sapId;
		
		if (provider != null)
		{
			// Clears the stored token and login cookies without broadcasting, so screens waiting
			// on provider events are not closed before the browser opens.
			provider.clearSession(false);
            provider.launchBrowser(context);
		}
	}
	
	public void saveLastHandler(ActionHandler handler)
	{
		// Nothing is saved while handlers are still queued.
		if (TheChurchApp.handlerQueue.size() > 0)
			return;
		
		// Auth handlers should not be saved
		if (handler instanceof AuthBrowserHandler || handler instanceof AuthLoginHandler)
			return;
		
		// A null handler fails both instanceof tests above and ends up here, clearing the saved
		// JSON.
		if (handler == null || handler.authProviderId == null)
			lastHandlerJson = null;
		else
		{
			try
			{
				// Only @Expose fields are written, using the adapters for dates, URIs, URLs and
				// handler types. If serialisation throws, the previous JSON is left in place.
				GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
				gsonBuilder.registerTypeAdapterFactory(DateAdapter.FACTORY);
				gsonBuilder.registerTypeAdapterFactory(UriTypeAdapter.factory);
                gsonBuilder.registerTypeAdapterFactory(UrlTypeAdapter.factory);
                gsonBuilder.registerTypeAdapterFactory(HandlerTypeAdapterFactory.INSTANCE);
				Gson gson = gsonBuilder.create();
				lastHandlerJson = gson.toJson(handler);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public void loadProviders(String json)
	{
		// AuthProvider has subclasses, so the list is read through AuthProviderTypeAdapter,
		// which picks the class from the "auth_handler" value
		final Type type = new TypeToken<ArrayList<AuthProvider>>() { }.getType();
		GsonBuilder gsonBuilder = new GsonBuilder().registerTypeAdapterFactory(AuthProviderTypeAdapter.factory);
		// The list itself is created through this InstanceCreator as a plain ArrayList.
		gsonBuilder.registerTypeAdapter(type, new InstanceCreator<ArrayList<AuthProvider>>()
		{
			@Override
			public ArrayList<AuthProvider> createInstance(Type type)
			{
				return newProviderList(type);
			}
			
			private ArrayList<AuthProvider> newProviderList(Type type)
			{
				return new ArrayList<AuthProvider>();
			}
		});
		// A null JSON string leaves providers null, and every lookup then returns null or an empty
		// list.
		this.providers = gsonBuilder.create().fromJson(json, type);
	}
	
	public void setProviderToken(String providerId, AuthToken newToken)
	{
		AuthProvider pendingProvider = findProvider(pendingProviderId);
		AuthProvider provider = findProvider(providerId);
		// Both the provider that started the login and the one reporting the token must be found;
		// otherwise the token is dropped without being stored.
		if (pendingProvider == null || provider == null)
			return;
		
		// Store the new token on the provider that received it
		provider.setToken(newToken);
		
		// Now see if we were able to successfully login
		String sapToken = newToken != null ? newToken.sapToken : null;
		if (StringUtils2.isNotEmpty(sapToken))
		{
			ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(sapToken);
			
			// The login finishes when the token reached the provider that started it and that
			// provider now has an Authorization header. Example: provider B, chosen from A's
			// screen, yields a sap token; A then logs in with it, and A's own token arriving here
			// finishes the login.
			if (provider == pendingProvider && pendingProvider.getToken() != null && StringUtils2.isNotEmpty(pendingProvider.getToken().authorizationHeader))
			{
				// We're done here
				pendingProvider.broadcastFinished(true);
				pendingProviderId = null;
				sapId = null;
			}
			else
			{
				// We've got the sap token, log back into the original provider now.
				pendingProvider.loginWithSapToken();
			}
		}
		else
		{
			// With no sap token the login counts as failed, and the pending state is reset.
			pendingProvider.broadcastFinished(false);
			pendingProviderId = null;
			sapId = null;
		}
	}
	
	public void setProviderFinished(String providerId, boolean success)
	{
		AuthProvider provider = findProvider(providerId);
		if (provider != null)
			provider.broadcastFinished(success);
	}
	
	public AuthProvider findProvider(String providerId)
	{
		// Ids are matched exactly, and the first match wins if ids repeat.
		if (!StringUtils2.isNotEmpty(providerId) || this.providers == null)
			return null;
		
		for (AuthProvider provider : this.providers)
		{
			if (provider.providerId.equals(providerId))
				return provider;
		}
		return null;
	}
	
	public List<AuthProvider> getEnabledProviders()
	{
		List<AuthProvider> enabledProviders = new ArrayList<AuthProvider>();
		if (getProviders() != null)
		{
			for (AuthProvider provider : getProviders())
			{
				if (provider.enableLogin)
					enabledProviders.add(provider);
			}
		}
		return enabledProviders;
	}
	
	public AuthProvider getFirstEnabledProvider()
	{
		List<AuthProvider> enabledProviders = getEnabledProviders();
		// The first provider in configuration order that has enable_login set.
		return enabledProviders.size() > 0 ? enabledProviders.get(0) : null;
	}
	
	// The names the callers use for the members above
	public AuthProvider getAuthProvider(String providerId) { return findProvider(providerId); }
	public AuthProvider getProvider(String providerId) { return findProvider(providerId); }
	public AuthProvider getActiveProvider() { return getFirstEnabledProvider(); }
	public AuthProvider getPrimaryProvider() { return getFirstEnabledProvider(); }
	public boolean isAuthorized(String providerId) { return isProviderLoggedIn(providerId); }
	
	public boolean isProviderLoggedIn(String providerId)
	{
		// A null or empty id counts as logged in.
		if (StringUtils2.isEmpty(providerId))
			return true;
		
		AuthProvider provider = findProvider(providerId);
		AuthToken token = provider != null ? provider.getToken() : null;
		// Any held or stored token counts as logged in; its contents are not checked.
		return token != null;
	}
	
	public void logoutAll()
	{
		ApplicationInstance.getCurrentInstance().getAppUser().setSapToken(null);
		if (this.providers != null)
		{
			// Each provider's logout clears its token and cookies and broadcasts a failed FINISHED
			// event.
			for (AuthProvider provider : this.providers)
				provider.logout();
		}
		
		// The apps favourites list is refreshed only when favourites are enabled on the root
		// instance.
		if (ApplicationInstance.getRootInstance().isFavoritesEnabled())
			FavoritesManager.getInstance().getHandler(FavoritesType.APPS).refresh();
		
		Toast.makeText(TheChurchApp.getCurrentActivity(), R.string.logged_out, Toast.LENGTH_SHORT).show();
	}
}
