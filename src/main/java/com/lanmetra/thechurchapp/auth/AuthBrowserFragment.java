/*
 * Shows a provider's login page in a web view. When a page finishes loading, its URL parameters
 * are turned into an AuthToken and handed to the AuthManager under the handler's authProviderId.
 * From onCreate to onDestroy it listens for provider events on the local broadcast bus, and a
 * FINISHED event closes the host activity. If no event arrived before onDestroy, it reports the
 * provider as finished without success.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtils2;

public class AuthBrowserFragment extends BrowserFragment
{
	/**
	 * Cleared by any received provider event, whatever its type; it stays true if the user leaves
	 * before the provider reports anything.
	 */
	private boolean shouldLogoutOnDestroy = true;
	
	private BroadcastReceiver authEventReceiver = new BroadcastReceiver() 
	{
		 @Override
		 public void onReceive(Context context, Intent intent) 
		 {
			 // The provider has reported an event, so we don't want to logout in onDestroy
			 shouldLogoutOnDestroy = false;
			 
			 // LOADING only clears the flag; only FINISHED closes the screen, and only while the
			 // fragment is still attached to an activity.
			 AuthProvider.EventType eventType = (AuthProvider.EventType)intent.getSerializableExtra("eventType");
			 if (eventType == AuthProvider.EventType.FINISHED && getActivity() != null)
				 getActivity().finish();
		 }
	};
	
	@Override
	protected boolean isAuthReady() 
	{
		return true;
	}

	public AuthBrowserFragment(NavigationHandler handler)
	{
		super(handler);
	}
	
	public AuthBrowserFragment() 
	{
		super();
	}
	
	private void actionsClickListener() 
	{
		// Listens for AuthProvider.INTENT_EVENT on the application-wide local broadcast manager;
		// it must stay paired with the unregister call made in onDestroy.
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).registerReceiver(authEventReceiver, new IntentFilter(AuthProvider.INTENT_EVENT));
	}
	
	private void reloadClickListener() 
	{
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).unregisterReceiver(authEventReceiver);
	}
	
	@Override
	protected void initWebView()
	{
		super.initWebView();
		// The web view is told not to save form data, so typed login fields are not kept.
		getWebView().getSettings().setSaveFormData(false);
	}
	
	@Override
	protected void handleAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) 
	{
		// We'll use the authProviderId attribute to allow this auth request.
		AuthProvider provider = ApplicationInstance.getCurrentInstance().getAuthManager().findProvider(this.handler.authProviderId);
		// Credentials are supplied only when the challenging host equals basicAuthHost exactly;
		// any other host, or decoded creds without a colon, cancels the challenge.
		if (host.equals(provider.basicAuthHost))
		{
			// The creds are stored base64 encoded, and the unencoded form would look like "username:password".
			String unencodedCreds = new String(Base64.decode(provider.basicAuthCreds, Base64.URL_SAFE));
			// The split is at the first colon, so the password may itself contain colons:
			// "user:pa:ss" gives username "user" and password "pa:ss".
			int colonIndex = unencodedCreds.indexOf(':');
			if (colonIndex >= 0)
			{
				String username = unencodedCreds.substring(0, colonIndex);
				String password = unencodedCreds.substring(colonIndex + 1);
				handler.proceed(username, password);
				return;
			}
		}
		handler.cancel();
	}
	
	@Override
	protected void handlePageFinished(WebView view, String url)
	{
		showContent();	
		
		// The URL's query parameters become JSON for AuthToken.parse. A token is passed on only
		// when it parses and carries a sap token, so intermediate pages of the login flow store
		// nothing.
		String params = NetworkUtil.toJsonParams(url);
		AuthToken token = new AuthToken();
		if (token.parse(params) && StringUtils2.isNotEmpty(token.sapToken))
			ApplicationInstance.getCurrentInstance().getAuthManager().setProviderToken(this.handler.authProviderId, token);
		
		pageLoaded = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		actionsClickListener();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Casting is turned off before the parent builds the menu.
		castEnabled = false;
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		reloadClickListener();
		
		// Reports failure to anyone waiting on the provider when the page was closed before any
		// provider event arrived.
		if (shouldLogoutOnDestroy)
			ApplicationInstance.getCurrentInstance().getAuthManager().setProviderFinished(this.handler.authProviderId, false);

	}
}
