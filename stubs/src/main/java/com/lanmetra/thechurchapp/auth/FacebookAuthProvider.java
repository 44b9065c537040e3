package com.lanmetra.thechurchapp.auth;

import android.content.Context;

import com.lanmetra.util.Logger;

/**
 * Stand-in for the Facebook sign-in SDK provider (auth_handler "facebook_sdk"), a sign-in service that is
 * not rebuilt. It holds the provider's settings and stored session like any AuthProvider, and a stored sap token
 * still logs in through token_url; an interactive login has no SDK to ask, so it ends unsuccessfully at once.
 */
public class FacebookAuthProvider extends AuthProvider
{
	@Override
	public void launchBrowser(Context context)
	{
		Logger.debug("FacebookAuthProvider", "No Facebook sign-in available, login not completed");
		broadcastFinished(false);
	}
}
