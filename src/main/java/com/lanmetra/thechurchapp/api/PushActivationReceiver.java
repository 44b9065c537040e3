package com.lanmetra.thechurchapp.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.s_7NXQJS.R;

public class PushActivationReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ActionHandler handler = null;
		Activity activity = TheChurchApp.getCurrentActivity();
				
		// See if an action should be performed when the notification is clicked
		if (intent.hasExtra("actions")) {
			String actions = intent.getStringExtra("actions");
			
			try {
				handler = ActionHandler.CreateHandler(actions);
				Log.d("PushActivationReceiver", "ActionHandler is "+(handler == null ? "NULL" : "NOT NULL"));
			} catch (Exception e) { /* do nothing */ }
			
			// Only accept NavigationHandlers
			if (handler != null && handler instanceof NavigationHandler == false) {
				handler = null;
			}
			
			// Mark this navigation handler as *FROM* a push notification
			if (handler != null) {
				NavigationHandler navHandler = (NavigationHandler)handler;
				navHandler.setExtraWithRootAppAssociation();
			}
						
			if (activity == null) {
				// If the app is not active, set this as a pending action for loading at startup
				if (handler != null) {
					TheChurchApp.handlerQueue.add(handler);
				}
			}
			else if (activity instanceof MainActivity) {
				// Let the main activity handle it
				MainActivity mainActivity = (MainActivity)activity;
				mainActivity.selectHandler(handler);
			}
			else {
				// Navigate to the content, or show an error if it is unavailable
				NavigationHandler.navigateOrShowError((NavigationHandler)handler, activity, R.string.error_content_is_unavailable, 0);
			}
		}
		
		// If the application is not active, kick it off
		if (activity == null) {
			// The activity is not running! Start the SplashActivity for it.
			Intent restartIntent = new Intent(context, SplashActivity.class);
			restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(restartIntent);
		}
	} 	
}
