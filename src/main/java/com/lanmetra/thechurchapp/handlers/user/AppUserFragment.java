/*
 * Shows the change-email or change-password form for the setting carried by an AppUserHandler and
 * sends the new value through that handler. onCreateView binds the form through onDataReady once
 * the handler has settings; onClick gathers the text fields, stores them as JSON in the first
 * setting, registers a local broadcast receiver and calls the handler's navigate, which uploads
 * the change. The handler's upload result arrives as a broadcast on AppUserHandler.EVENT_TAG; the
 * receiver unregisters itself, decides success from the response JSON, closes the activity on
 * success or shows the form again on failure, and shows a toast. A fragment rebuilt by the
 * framework has no handler and shows the error layout.
 */
package com.lanmetra.thechurchapp.handlers.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.Setting;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.cache.LocalCache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUserFragment extends HandlerFragment implements View.OnClickListener {

	private AppUserHandler	appUserHandler	= null;

	/**
	 * The framework recreates fragments through this constructor. In that case appUserHandler stays
	 * null.
	 */
	public AppUserFragment() {
		super();
	}
	
	public AppUserFragment(NavigationHandler handler) {
		super(handler);
		// The handler passed in is assumed to be an AppUserHandler; the cast fails for any other
		// NavigationHandler.
		appUserHandler = (AppUserHandler) handler;
	}

	/**
	 * Picks the cached bitmap name and its size dimension from the setting type; NONE yields no
	 * bitmap.
	 */
	private Bitmap loadGraphic() {
		String imagePath = null;
		int pointsKey = -1;

		switch (appUserHandler.getSettingType()) {
			case EMAIL:
				imagePath = "graphic_mail";
				pointsKey = R.dimen.graphic_mail_size;
				break;
			case PASSWORD:
				imagePath = "graphic_lock";
				pointsKey = R.dimen.graphic_lock_size;
				break;
			case NONE:
			default:
				break;
			
		}
		Bitmap b = null;
		if (imagePath != null && pointsKey != -1) {
			int size = (int) getResources().getDimension(pointsKey);
			b = LocalCache.getCachedBitmap(imagePath, size);
		}
		return b;
	}

	private BroadcastReceiver	settingReceiver	= new BroadcastReceiver() {

													@Override
													public void onReceive(Context context, Intent intent) {
														// Unregistering first ties each registration made in
														// onClick to exactly one response broadcast.
														unregisterSettingReceiver();

														AppUserHandler.SettingType settingType = 
																(AppUserHandler.SettingType) intent.getSerializableExtra(AppUserHandler.KEY_SETTING_TYPE);
														if (settingType != AppUserHandler.SettingType.NONE) {

															byte[] responseData = null;

															// get success/failure from response
															String message = null;
															boolean success = false;
															if ((responseData = intent
																	.getByteArrayExtra(AppUserHandler.KEY_SETTINGCHANGE_RESPONSE)) != null) {
																// Any response bytes count as success to begin with;
																// the JSON below can turn that into failure, and
																// unparsable bytes leave it as success.
																success = true;
															}

															if (responseData != null) {
																try {
																	JSONObject response = new JSONObject(new String(responseData));
																	if (response.has("success")) {
																		success = response.getBoolean("success");
																	}

																	// The server's error_description is read only on
																	// failure and, when present, is shown instead of the
																	// generic failure string.
																	if (!success && response.has("error_description")) {
																		message = response.getString("error_description");
																	}
																} catch (JSONException ex) {
																	// we assume success, so we'll ignore the exception
																}
															}

															// getActivity is null once the fragment is detached,
															// so the activity is neither finished nor the form
															// re-shown then, though the toast still appears.
															if (getActivity() != null) {
																if (success) {
																	// only dismiss if we succeeded, so the user can try again
																	getActivity().finish();
																} else {
																	showContent();
																}
															}
														
															
															int stringId = -1;
															switch (settingType) {
																case EMAIL:
																	stringId = success ? R.string.toast_email_verification_sent
																			: R.string.toast_email_change_fail;
																	break;
																case PASSWORD:
																	stringId = success ? R.string.toast_password_change_success
																			: R.string.toast_password_change_fail;
																	break;
																case NONE:
																default:
																	break;
																
															}

															if (message != null) {
																// The application context is used so the toast works
																// even after the activity has been finished above.
																Toast.makeText(TheChurchApp.getInstance().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
															} else if (stringId != -1) {
																Toast.makeText(TheChurchApp.getInstance().getApplicationContext(), stringId, Toast.LENGTH_SHORT).show();
															}

														}



													}
												};

	private void registerSettingReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).registerReceiver(settingReceiver, new IntentFilter(AppUserHandler.EVENT_TAG));
	}

	private void unregisterSettingReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getInstance()).unregisterReceiver(settingReceiver);
	}

	@Override
	public int getBackgroundColorResId() {
		return R.color.white;
	}

	@Override
	public int getContentLayout() {
		// Without a handler, as after framework recreation, or for setting type NONE, the error
		// layout is shown.
		int layoutId = R.layout.error;
		if (appUserHandler == null) {
			return layoutId;
		}
		switch (appUserHandler.getSettingType()) {
			case EMAIL:
				layoutId = R.layout.auth_change_email;
				break;
			case PASSWORD:
				layoutId = R.layout.auth_change_password;
				break;
			case NONE:
			default:
				break;
			
		}
		return layoutId;
	}

	@Override
	public void onDataReady() {
		ImageView graphicImageView = (ImageView) findViewInContent(R.id.imageView);
		Point screenSize = ScreenUtils.getScreenSize();
		// Only screens taller than 600 show the graphic; on shorter ones it is hidden and the
		// title's top margin is zeroed to regain the space.
		boolean show = screenSize.y > 600;
		if (show) {
			Bitmap graphic = loadGraphic();
			graphicImageView.setImageBitmap(graphic);
		} else {
			graphicImageView.setVisibility(View.GONE);

			View headerView = findViewInContent(R.id.auth_change_title);
			if (headerView != null) {
				ViewGroup.MarginLayoutParams headerViewParams = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
				headerViewParams.topMargin = 0;
				headerView.setLayoutParams(headerViewParams);
			}
		}
		
		Button doneButton = (Button) findViewInContent(R.id.button);
		doneButton.setOnClickListener(this);		
		
		showContent();		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		setRootBackgroundResource(getBackgroundColorResId());
		// Binding waits until the handler has a non-empty settings list, since the setting type
		// and thus the layout fields come from its first entry.
		if (appUserHandler != null && StringUtils2.isNotEmpty(appUserHandler.settings)) {
			onDataReady();
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Also unregisters here because the screen may be destroyed before any response broadcast
		// arrives.
		unregisterSettingReceiver();
	}

	@Override
	public void onClick(View v) {

		Object newValue = null;
		// gather all EditText fields that may exist.
		List<String> newSettings = new ArrayList<String>();
		// Empty fields are skipped, so values shift left: if only editText1 has text, an email
		// change takes that text as its single value.
		int[] editTextViewIds = { R.id.editText0, R.id.editText1 };
		for (int i = 0; i < editTextViewIds.length; i++) {
			EditText editText = (EditText) findViewInContent(editTextViewIds[i]);
			String newSetting = editText != null ? editText.getText().toString() : null;
			if (StringUtils2.isNotEmpty(newSetting)) {
				newSettings.add(newSetting);
			}
		}
		
		switch (appUserHandler.getSettingType()) {
			case EMAIL:
				// just one email setting to change
				if (newSettings.size() >= 1) {
					newValue = newSettings.get(0);
				}
				break;
			case PASSWORD:
				// A password change needs both fields filled and sends the list in field order,
				// editText0 then editText1.
				if (newSettings.size() >= 2) {
					// currentPassword and newPassword
					newValue = newSettings;
				}
				break;
			case NONE:
			default:
				break;
			
		}

		if (newValue != null) {
			showLoading();
			// The receiver is registered before navigate starts the upload so the result broadcast
			// is not missed.
			registerSettingReceiver();
			Setting setting = appUserHandler.settings.get(0);
			Gson gson = appUserHandler.createGsonBuilder().create();
			// The handler's own Gson builder turns a string into a JSON string and the password
			// list into a JSON array.
			setting.value = gson.toJsonTree(newValue);
			
			// Goes to AppUserHandler.navigate
			appUserHandler.navigate(getActivity());
		}
	}
}
