/*
 * Navigation handler for the provider-choice screen. It opens AuthActivity with a single cached
 * AuthLoginFragment and filters the AuthManager's enabled providers down to the ids in
 * authProviderIds. The deserialised sapid value is passed on to beginLogin when a button is
 * pressed.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;

import java.util.ArrayList;
import java.util.List;

public class AuthLoginHandler extends NavigationHandler
{
	/**
	 * Created on the first getFragment call and reused afterwards.
	 */
	private HandlerFragment fragment = null;

	@Expose
	@SerializedName("sapid")
    public String sapId = null;
	
	public AuthLoginHandler() 
	{
		this.type = HandlerType.AuthLogin;
		this.handlerName = "authLogin";
	}
	
	/** Returns a list of providers which are configured to show on this login screen. */
	public List<AuthProvider> getEnabledProviders()
	{
		List<AuthProvider> enabledProviders = new ArrayList<AuthProvider>();
		List<AuthProvider> providers = ApplicationInstance.getCurrentInstance().getAuthManager().getEnabledProviders();
		for (AuthProvider provider : providers)
		{
			// A null id list keeps every enabled provider and an empty one keeps none; the
			// AuthManager's order is kept.
			if (authProviderIds == null || authProviderIds.contains(provider.providerId))
				enabledProviders.add(provider);
		}
		
		return enabledProviders;
	}
	
	@Override
	public Class<?> getTargetActivityClass()
	{
		return AuthActivity.class;
	}
	
	@Override
	public HandlerFragment getFragment()
	{
		if (fragment == null)
			fragment = new AuthLoginFragment(this);
		return fragment;
	}
}
