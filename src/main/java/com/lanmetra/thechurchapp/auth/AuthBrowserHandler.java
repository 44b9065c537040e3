package com.lanmetra.thechurchapp.auth;

import android.net.Uri;
import android.os.Parcel;

import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;

/**
 * The provider's login page in the in-app browser. AuthProvider.launchBrowser sets the provider id
 * and the page (contentUri); the page is shown by AuthBrowserFragment inside AuthActivity.
 */
public class AuthBrowserHandler extends BrowserHandler
{
	private HandlerFragment fragment = null;
	
	public AuthBrowserHandler()
	{
		this.type = HandlerType.AuthBrowser;
		// The name lets the parcelled handler be rebuilt by NavigationHandler.CreateHandler.
		this.handlerName = "authBrowser";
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
			fragment = new AuthBrowserFragment(this);
		return fragment;
	}
	
	@Override
	public void resetFragment()
	{
		fragment = null;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		// The login page travels with the handler to AuthActivity.
		out.writeString(contentUri != null ? contentUri.toString() : null);
	}
	
	@Override
	public void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);
		String page = in.readString();
		contentUri = page != null ? Uri.parse(page) : null;
	}
}
