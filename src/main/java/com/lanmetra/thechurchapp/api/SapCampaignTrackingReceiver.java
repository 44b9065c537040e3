package com.lanmetra.thechurchapp.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.UrlQuerySanitizer;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class SapCampaignTrackingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		//This may be the first-time, don't parse the intent if we aren't fully initialized...
		if (TheChurchApp.getAppContext() != null) {
			String referrer = intent.getStringExtra("referrer");
			if (referrer != null) {
				// Only consider the referrer parameter that comes from lanmetra
				UrlQuerySanitizer referValues = new UrlQuerySanitizer(String.format("?%s", referrer));
				if (ApiManager.isReferrerDispatched() == false 
						&& "lanmetra".equalsIgnoreCase(referValues.getValue("utm_source"))) {
					// Only attempt this once since the referral is coming from an install
					ApiManager.setReferrerDispatched(true);
										
					// Recreate the intent from the utm_content parameter
					ActionHandler referralHandler = NavigationHandler.getSapHandlerFromBase64String(referValues.getValue("utm_content"));
					if (referralHandler != null) {
						// Navigate to the reference
						NavigationHandler.queueSapHandler(referralHandler);
					}
				}
			}
			
			// Store the event data with Google Analytics
			new CampaignTrackingReceiver().onReceive(context, intent);
		}
	}
}
