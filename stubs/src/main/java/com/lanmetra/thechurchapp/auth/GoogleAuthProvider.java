package com.lanmetra.thechurchapp.auth;

import android.content.Context;

import com.lanmetra.util.Logger;

/**
 * Stand-in for the Google sign-in SDK provider (auth_handler "google_sdk"), a sign-in service that is
 * not rebuilt. It holds the provider's settings and stored session like any AuthProvider, and a stored sap token
 * still logs in through token_url; an interactive login has no SDK to ask, so it ends unsuccessfully at once.
 */
public class GoogleAuthProvider extends AuthProvider
{
	@Override
	public void launchBrowser(Context context)
	{
		Logger.debug("GoogleAuthProvider", "No Google sign-in available, login not completed");
		broadcastFinished(false);
	}
}
