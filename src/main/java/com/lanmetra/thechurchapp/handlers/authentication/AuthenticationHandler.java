/*
 * Holds the configuration of an authentication navigation target: the auth service URL, the
 * success target (handler name and URL), the banner target (type and URL) and the banner image
 * URL. The fragment reads this through the getters. getFragment creates one AuthenticationFragment
 * lazily and keeps returning it until resetFragment clears the cache.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class AuthenticationHandler extends NavigationHandler {
	private String authServiceURL;
	/**
	 * Used as the handler type passed to CreateHandler for the post-login target, together with
	 * handlerURL.
	 */
	private String authHandlerName;
	private String bannerHandlerType;
	private String bannerHandlerURL;
	private String handlerURL;
	private String bannerImageURL;
	
	protected HandlerFragment fragment = null;
	
	public AuthenticationHandler() {
		type = HandlerType.Authentication;
	}
	
	public String getAuthHandlerName() {
		return authHandlerName;
	}
	
	public String getAuthServiceURL() {
		return authServiceURL;
	}
	
	/**
	 * Builds a new handler on each call, so changes made through the setters take effect on the
	 * next login.
	 */
	public NavigationHandler getAuthenticationSuccessHandler() {
		return NavigationHandler.CreateHandler(authHandlerName, handlerURL);
	}
	
	public NavigationHandler getBannerHandler() {
		return NavigationHandler.CreateHandler(bannerHandlerType, bannerHandlerURL);
	}

	public String getBannerImageURL() {
		return bannerImageURL;
	}

	@Override 
	public HandlerFragment getFragment() {
		// The fragment is created on first request and reused afterwards; resetFragment sets it
		// back to null, so the next call creates a new one.
		if(fragment == null) {
			fragment = new AuthenticationFragment(this);
		}
		return fragment;
	}
	
	public String getHandlerURL() {
		return handlerURL;
	}
	
	@Override 
	public ContentParser getParser() {
		return new AuthenticationParser();
	}
	
	public boolean hasBannerImage() {
		// Null and "" both count as no banner; a whitespace-only URL counts as present.
		return bannerImageURL != null && !bannerImageURL.equals("");
	}
	
	@Override
	public void resetFragment() {
		fragment = null;
	}
	
	public void setAuthHandlerName(String authHandlerName) {
		this.authHandlerName = authHandlerName;
	}

	public void setAuthServiceURL(String authServiceURL) {
		this.authServiceURL = authServiceURL;
	}

	public void setBannerHandlerType(String bannerHandlerType) {
		this.bannerHandlerType = bannerHandlerType;
	}
	
	public void setBannerHandlerURL(String bannerHandlerURL) {
		this.bannerHandlerURL = bannerHandlerURL;
	}

	public void setBannerImageURL(String bannerImageURL) {
		this.bannerImageURL = bannerImageURL;
	}

	public void setHandlerURL(String handlerURL) {
		this.handlerURL = handlerURL;
	}	
}
