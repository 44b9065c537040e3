/*
 * Shows a sign-in screen for an AuthenticationHandler and runs the login round trip. onDataReady
 * themes the divider, sets the title, shows the optional banner, wires the sign-in button and
 * restores the "remember me" state from the app's SharedPreferences. On sign-in, the typed
 * username and a hash of the password field are added as query parameters to the handler's service
 * URL, which is loaded through ApiManager while a spinner shows. ResultParser reads the response.
 * Acceptance navigates to the success handler, rejection shows an error dialog, and rejection with
 * an action offers to open an action URL in the external browser. Remembered state lives in the
 * preference keys authRemember, authUsername and authPassword.
 */
package com.lanmetra.thechurchapp.handlers.authentication;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.FeedCallback;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.crypto.HashUtil;
import com.lanmetra.widgets.BetterImageView;

import java.util.Map;

public class AuthenticationFragment extends HandlerFragment {
	/**
	 * Set only by the handler-taking constructor. onDataReady, the banner click and success
	 * navigation read it.
	 */
	private AuthenticationHandler authenticationHandler = null;
	
	public AuthenticationFragment() {}
	
	@SuppressLint("ValidFragment")
	public AuthenticationFragment(AuthenticationHandler handler) {
		super(handler);
		this.authenticationHandler = handler;
	}
	
	/**
	 * The activity is captured when the listener is built, and the URL is handed to the
	 * "externalBrowser" navigation when the dialog button is pressed.
	 */
	private DialogInterface.OnClickListener buildExternalBrowserListener(String url) {
		final Context context = getActivity();
		final String relativeUrl = url;
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				NavigationHandler.navigate("externalBrowser", relativeUrl, context);
			}
		};
	}

	/**
	 * buildUpon keeps any query already in the service URL and appends the two encoded parameters
	 * after it. For example, "/login?x=1" with user "a b" becomes
	 * "/login?x=1&username=a%20b&hashedPassword=...".
	 */
	private String buildLoginUrl(String authServiceURL, String username, String hashedPassword) {
		Uri.Builder uriBuilder = Uri.parse(authServiceURL).buildUpon();
		uriBuilder.appendQueryParameter("username", username);
		uriBuilder.appendQueryParameter("hashedPassword", hashedPassword);
		Uri uri = uriBuilder.build();
		return uri.toString();	
	}
	
	private void setTextOf(int resId, String string) {
		((TextView)findViewInContent(resId)).setText(string);
	}
	
	private void showBannerImage(AuthenticationHandler handler) {
		if(handler.hasBannerImage()) {
			BetterImageView bannerImageView = (BetterImageView)findViewInContent(R.id.banner);
			bannerImageView.setVisibility(View.VISIBLE);
			bannerImageView.setCornerRadius(8.0);
			bannerImageView.setOnClickListener(createBannerClickListener(handler));
			ImageLoader.loadImage(bannerImageView, handler.getBannerImageURL(), true);
		}
	}
	
	/**
	 * A response that fails to parse (null result) is treated as a plain rejection.
	 * REJECTED_WITH_ACTION adds the server's message on a new line under the localized failure
	 * text. Any other type does nothing.
	 */
	private void handleLoginResponse(String data, AuthenticationHandler handler) {
		ResultParser resultParser = new ResultParser();
		AuthenticationResult result = resultParser.parse(data);
		ResultType resultType = result != null ? result.getType() : ResultType.REJECTED;
		
		switch(resultType) {
			case ACCEPTED:
				navigateToAuthSuccess();
				break;
			case REJECTED:
				showErrorDialog(getString(R.string.authentication_failed));
				break;
			case REJECTED_WITH_ACTION:
				showLoginErrorWithAction(getString(R.string.authentication_failed) + "\n" + result.getMessage(), result.getActionUrl());
				break;
			default:
				break;
		}		
	}
	
	/**
	 * The dialog can't be dismissed by back or an outside tap, so the user must pick a button. The
	 * positive "ignore" button only cancels it, and the negative "fix" button opens relativeUrl.
	 */
	private void showLoginErrorWithAction(String message, String relativeUrl) {
		String cancel = getString(R.string.ignore);
		String fix = getString(R.string.fix);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(cancel, createCancelListener())
		.setNegativeButton(fix, buildExternalBrowserListener(relativeUrl));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * The banner's target is resolved from the authenticationHandler field on each click. If no
	 * handler can be built, the tap does nothing.
	 */
	private View.OnClickListener createBannerClickListener(AuthenticationHandler handler) {
		final Context context = getActivity();
		final AuthenticationHandler authHandler = authenticationHandler;
		return new View.OnClickListener() {
			public void onClick(View view) {
				NavigationHandler navHandler = authHandler.getBannerHandler();
				if(navHandler!= null) {
					navHandler.navigate(context);
				}
			}
		};
	}
	
	private void loadAuthenticationTitle() {
		setActivityTitle(getString(R.string.authentication_title));
	}
	
	/**
	 * restoreCredentials runs before the request, so remembered credentials are written whatever
	 * the login outcome. Both callback paths hide the spinner.
	 */
	private void loadAuthFeed(String url, AuthenticationHandler handler) {
		setSpinnerVisibility(View.VISIBLE);
		restoreCredentials();
		
		final AuthenticationFragment authFragment = this;
		final AuthenticationHandler authHandler = handler;

		ApiManager.getInstance().loadFeed(url, handler.getHandlerName(), new FeedCallback() {
			public void FeedLoaded(String feed, int responseCode, Map<String, String> headers) {
				// An HTTP error status is routed through FeedLoadError(null). It shows the same
				// failure dialog but logs nothing, since there is no exception.
				if(NetworkUtil.isErrorStatus(responseCode)) {
					FeedLoadError(null);
				}else {
					authFragment.setSpinnerVisibility(View.GONE);
					authFragment.handleLoginResponse(feed, authHandler);		
				}
			}

			public void FeedLoadError(Exception ex) {
				authFragment.setSpinnerVisibility(View.GONE);
				if(ex != null) {
					Log.d("AuthenticationFragment", "ERROR: " + ex.toString());					
				}
				authFragment.showErrorDialog(authFragment.getString(R.string.authentication_failed));
			}
		});		
	}
	
	/**
	 * Stores the password field text as typed, not its hash, and sets the remember flag again.
	 * commit writes synchronously, and its boolean result is ignored.
	 */
	private void saveCredentials(String username, String password) {
		SharedPreferences prefs = TheChurchApp.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("authRemember", true);
		editor.putString("authUsername", username);
		editor.putString("authPassword", password);
		editor.commit();
	}
	
	/**
	 * The service URL is read once when the listener is built. Username and password are read from
	 * the fields at each click.
	 */
	private View.OnClickListener createSignInClickListener(AuthenticationHandler handler) {
		final String authServiceUrl = handler.getAuthServiceURL();
		final AuthenticationHandler authHandler = handler;
		final AuthenticationFragment authFragment = this;
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String username = authFragment.getUsername();
				String password = authFragment.getPassword();
				
				String loginUrl = authFragment.buildLoginUrl(authServiceUrl, username, password);
				authFragment.loadAuthFeed(loginUrl, authHandler);
			}
		};
	}
	
	/**
	 * A single neutral OK button that only cancels the dialog; back and outside taps are disabled.
	 */
	private void showErrorDialog(String message) {
		String ok = getString(R.string.ok);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
		.setCancelable(false)
		.setNeutralButton(ok, createCancelListener());
		AlertDialog alert = builder.create();
		alert.show();
	}	
	
	/**
	 * A fresh handler is built from the success name and URL on each call; a null handler means no
	 * navigation.
	 */
	private void navigateToAuthSuccess() {
		NavigationHandler navHandler = authenticationHandler.getAuthenticationSuccessHandler();
		if(navHandler != null) {
			navHandler.navigate(getActivity());
		}
	}
	
	private void bindSignInButton(AuthenticationHandler handler) {
		Button signIn = (Button) findViewInContent(R.id.sign_in_button);
		signIn.setOnClickListener(createSignInClickListener(handler));
	}	
	
	private String getTextOf(int resId) {
		return ((TextView)findViewInContent(resId)).getText().toString();
	}
	
	private void setSpinnerVisibility(int visible) {
		ProgressBar spinner = (ProgressBar) findViewInContent(R.id.spinner);
		spinner.setVisibility(visible);
	}
	
	private DialogInterface.OnClickListener createCancelListener() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};		
	}
	
	private String getUsername() {
		return getTextOf(R.id.username);
	}
	
	/**
	 * Returns the hash of the field text, so the login URL never carries the typed password
	 * itself.
	 */
	private String getPassword() {
		return HashUtil.hash(getTextOf(R.id.password));
	}	

	/**
	 * Removes all three remember keys and blanks both fields so nothing is restored on the next
	 * visit.
	 */
	private void clearSavedCredentials() {
		SharedPreferences prefs = TheChurchApp.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("authRemember");
		editor.remove("authUsername");
		editor.remove("authPassword");
		editor.commit();
		
		setTextOf(R.id.username, "");
		setTextOf(R.id.password, "");
	}
	
	/**
	 * Writes only the flag. The credentials themselves are saved by restoreCredentials at the next
	 * sign-in attempt.
	 */
	private void saveRememberFlag() {
		SharedPreferences prefs = TheChurchApp.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("authRemember", true);
		editor.commit();
	}
	
	private View.OnClickListener createRememberCheckListener() {
		final AuthenticationFragment authFragment = this;
		return new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox cb = (CheckBox) v;
				if(cb.isChecked()) {
					authFragment.saveRememberFlag();
				}else {
					authFragment.clearSavedCredentials();
				}
			}
		};		
	}
	
	// Stores the entered credentials when "remember me" is on
	private void restoreCredentials() {
		SharedPreferences prefs = TheChurchApp.getPreferences();
		boolean remember = prefs.getBoolean("authRemember", false);
		if(remember) {
			// This only runs from loadAuthFeed, so each sign-in attempt overwrites the stored
			// values with the current field contents; with the flag unset nothing is written.
			saveCredentials(getTextOf(R.id.username), getTextOf(R.id.password));
		}
	}
	
	/**
	 * The box mirrors the stored flag, and a missing flag reads as unchecked. The fields are
	 * filled with stored values, or left blank when none exist. The password field gets the
	 * unhashed stored text, so hashing at sign-in gives the same result as typing it.
	 */
	private void initRememberMe() {
		SharedPreferences prefs = TheChurchApp.getPreferences();
		
		boolean remember = prefs.getBoolean("authRemember", false);
		CheckBox rememberMe = (CheckBox)findViewInContent(R.id.remember_me_checkbox);
		rememberMe.setChecked(remember);
		// setChecked runs before the listener is attached, and a click listener only reacts to
		// user taps. Restoring the state therefore triggers neither saving nor clearing.
		rememberMe.setOnClickListener(createRememberCheckListener());
		
		setTextOf(R.id.username, prefs.getString("authUsername", ""));
		setTextOf(R.id.password, prefs.getString("authPassword", ""));	
	}
	
	@Override
	public int getContentLayout() {
		return R.layout.authentication;
	}	
	
	@Override
	protected void applyTheme(DisplayOptions displayOptions) {
		// The passed displayOptions are ignored in favour of the app-wide options from
		// ApplicationInstance.
		super.applyTheme(ApplicationInstance.getInstanceForTheming().displayOptions);
	}

	@Override
	public void onDataReady() {
		// The divider may be absent from the layout; when present it takes the theme palette's
		// block colour.
		View divider = findViewInContent(R.id.login_divider);
		if(divider != null) {
			divider.setBackgroundColor(ColorUtils.toColor(ApplicationInstance.getThemePalette().block));
		}
		
		loadAuthenticationTitle();
		showBannerImage(authenticationHandler);
		bindSignInButton(authenticationHandler);
		initRememberMe();
		showContent();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		return rootView;
	}
}
