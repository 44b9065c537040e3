/*
 * Application subclass that holds process-wide static state: the app context, the activity in
 * front, a session id, a shared object, a pending permission and the last stop time. Activities
 * report their lifecycle through onActivityStarted, onActivityResumed and markPaused. A start more
 * than twelve hours after the last stop restarts the app through its launch intent. Preference
 * helpers keep the launch count and clear per-session analytics keys. onCreate registers device
 * headers with NetworkUtil and schedules the queued upload 30 seconds later.
 */
package com.lanmetra.thechurchapp;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.api.ApiManager;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DisplayUtils;
import com.lanmetra.util.Logger;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.StringUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.message.BasicHeader;

public class TheChurchApp extends Application
{	
	public static String LOCK = "LOCK";
	public static ArrayList<ActionHandler> handlerQueue = new ArrayList<ActionHandler>();
	
	/**
	 * Set in the constructor, so getInstance returns a context as soon as the framework has
	 * created the Application.
	 */
	private static TheChurchApp instance;
	/**
	 * Null from markPaused until the next start or resume reports an activity.
	 */
	private static Activity curActivity = null;
	private static String sessionId = null;
	private static boolean firstLaunch = true;
	/**
	 * 0 means not paused; markPaused sets it and onActivityResumed clears it.
	 */
	private static long lastPauseTime = 0;
	private static Object sharedData = null;
	/**
	 * A permission asked for while no activity was current; it is requested at the next
	 * onActivityStarted.
	 */
	private static String pendingPermission = null;
	
	public static Context getInstance()
	{
		return instance;
	}

	public static Context getAppContext()
	{
		return getInstance();
	}
	
	/**
	 * Non-activity contexts leave curActivity unchanged but still clear the pause time.
	 */
	public static void onActivityResumed(Context context)
	{
		if(context != null && context instanceof Activity)
		{
			curActivity = (Activity)context;
		}
		lastPauseTime = 0;
	}
	
	public static void setSharedData(Object sharedData)
	{
		TheChurchApp.sharedData = sharedData;
	}
	
	/**
	 * Appends the stored launch count, for example "3", and the push token, or "none" if no token
	 * is stored.
	 */
	public static void addAnalyticsParams(final List<Pair<String, String>> params)
	{
		final SharedPreferences prefs = getPreferences();
		
		params.add(Pair.create("analytics_launch_count", Integer.toString(prefs.getInt("analytics_launch_count", 0))));
		params.add(Pair.create("PushDeviceToken", prefs.getString("PushDeviceToken", "none")));
	}
	
	/**
	 * Returns whether the permission was already granted, not the result of the request, which
	 * arrives later through the activity. The request code is 1 for fine location and 0 for
	 * anything else.
	 */
	public static boolean requestPermission(String permission)
	{
		final boolean hasPermission = hasPermission(permission);
		
		if(!hasPermission)
		{
			int requestCode = Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permission) ? 1 : 0;
			if(getCurrentActivity() != null)
			{
				ActivityCompat.requestPermissions(getCurrentActivity(), new String[] { permission }, requestCode);
			}
			else
			{
				pendingPermission = permission;
			}
		}
		
		return hasPermission;
	}
	
	public static void onActivityStarted(Context context)
	{
		if(context instanceof Activity)
		{
			curActivity = (Activity)context;
			
			// The deferred request is sent once and then cleared.
			if(pendingPermission != null)
			{
				int requestCode = Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(pendingPermission) ? 1 : 0;
				ActivityCompat.requestPermissions(curActivity, new String[] { pendingPermission }, requestCode);
				pendingPermission = null;
			}
		}
		
		//restart if more than 12 hrs between start and last stop
		if(lastPauseTime > 0 && (AppUtil.getCurrentTimeMillis() - lastPauseTime) > (1000 * 60 * 60 * 12))
		{
			restartApp(context);
		}
	}
	
	public static boolean isDemoMode()
	{
		return false;
	}

	public static boolean hasPermission(final String permission)
	{
		final boolean hasPermission = ContextCompat.checkSelfPermission(getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
		return hasPermission;
	}

	public static String getSessionId()
	{
        if (sessionId == null)
        {
            refreshSessionId();
        }
		return sessionId;
	}
	
	public static void restartApp(Context context)
	{
		// Clearing the pause time here keeps the next start from passing the restart check again.
		onActivityResumed(context);
		DisplayUtils.getInstance().reset();
		refreshSessionId();

		// When the package has no launch intent, the state is still reset but nothing is started.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if(intent != null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
	}
	
	public static void refreshSessionId()
	{
		// The id is the current wall-clock time in milliseconds as a decimal string, so two
		// refreshes in the same millisecond yield the same id.
		sessionId = Long.toString(System.currentTimeMillis());
	}
	
	public static SharedPreferences getPreferences()
	{
		Context context = getInstance();
		return context.getSharedPreferences(context.getString(R.string.preferences), MODE_PRIVATE);
	}
	
	public static void disableFirstLaunch()
	{
		firstLaunch = false;
	}
	
	public static boolean isFirstLaunch()
	{
		return firstLaunch;
	}
	
	public static void markPaused()
	{
		curActivity = null;
		lastPauseTime = AppUtil.getCurrentTimeMillis();
	}
	
	public static void clearSharedData()
	{
		setSharedData(null);
		AudioPlayer.releaseOnAppClose();
	}
	
	public static void incrementLaunchCount()
	{
		Logger.debug("TCA", "Incrementing application launches");
		
		final SharedPreferences prefs = getPreferences();
		final SharedPreferences.Editor edit = prefs.edit();
		// commit writes synchronously, so the new count is stored before this method returns.
		edit.putInt("analytics_launch_count", prefs.getInt("analytics_launch_count", 0) + 1);
		edit.commit();
	}
	
	public static int getLaunchCount()
	{
		int launchCount;
		
		// isDemoMode returns false here, so the stored count is always the one returned.
		if(TheChurchApp.isDemoMode())
		{
			launchCount = 9999;
		}
		else
		{
			launchCount = getPreferences().getInt("analytics_launch_count", 0);
		}
		
		return launchCount;
	}
	
	public static void clearSessionPrefs()
	{
		final SharedPreferences prefs = getPreferences();
		final SharedPreferences.Editor edit = prefs.edit();
		
		// Only these analytics session keys are removed; the launch count and push token survive.
		final String sessionKeys[] = new String[] { "analytics_session_start", "analytics_session_end", "analytics_last_pause", "analytics_event_history", "analytics_log_post" };
		
		for(String key : sessionKeys)
		{
			if(prefs.contains(key))
			{
				edit.remove(key);
			}
		}
		
		edit.commit();
	}
	
	public static Object getSharedData()
	{
		return sharedData;
	}
	
	public static Activity getCurrentActivity()
	{
		return curActivity;
	}

	private void setupHeaders()
    {
        // timezone offset
        TimeZone tz = TimeZone.getDefault();
        long nowTime = ( new Date() ).getTime();
        // Hours and minutes: -18,000,000 ms formats as "-0500", +5 h as "00500" and +5:30 as
        // "00530".
        int tzOffset = tz.getOffset( nowTime ) / 60000;

		final BasicHeader APP_VERSION = new BasicHeader("sap-app-version", "3.7.5");
        final BasicHeader DEVICE_LANGUAGE = new BasicHeader("sap-device-language", Locale.getDefault().toString());
        final BasicHeader DEVICE_MODEL = new BasicHeader("sap-device-model", Build.MODEL);
        final BasicHeader DEVICE_OS = new BasicHeader("sap-device-os", "Android");
        final BasicHeader DEVICE_OS_VERSION = new BasicHeader("sap-device-os-version", Build.VERSION.RELEASE);
        final BasicHeader DEVICE_TYPE = new BasicHeader("sap-device-type", (ScreenUtils.isTablet() ? "tablet" : "handset"));
        final BasicHeader DEVICE_TZOFFSET = new BasicHeader("sap-device-timezone-offset", String.format("%03d%02d", tzOffset / 60, Math.abs(tzOffset % 60)));
        final BasicHeader INSTALLID = new BasicHeader("sap-user-install-id", AppUtil.getUserInstallId());
        DisplayMetrics metrics = ScreenUtils.getDisplayMetrics();
        // Reported as short side x long side, so rotation does not change it: 1920 wide by 1080
        // high gives "1080x1920".
        final BasicHeader DEVICE_RESOLUTION = new BasicHeader("sap-device-resolution", String.format("%dx%d", Math.min(metrics.widthPixels, metrics.heightPixels), Math.max(metrics.widthPixels, metrics.heightPixels)));
		String packageSource = getPackageManager().getInstallerPackageName(getPackageName());
		// getInstallerPackageName returns null when no installer is recorded, such as for
		// sideloaded installs.
		if(packageSource == null)
		{
			packageSource = "undefined";
		}
		final BasicHeader SAP_PACKAGE_SOURCE = new BasicHeader("sap-package-source", packageSource);

		NetworkUtil.addHeader(APP_VERSION);
		NetworkUtil.addHeader(DEVICE_LANGUAGE);
		NetworkUtil.addHeader(DEVICE_MODEL);
		NetworkUtil.addHeader(DEVICE_OS);
		NetworkUtil.addHeader(DEVICE_OS_VERSION);
		NetworkUtil.addHeader(DEVICE_TYPE);
		NetworkUtil.addHeader(DEVICE_TZOFFSET);
		NetworkUtil.addHeader(INSTALLID);
		NetworkUtil.addHeader(DEVICE_RESOLUTION);
		NetworkUtil.addHeader(SAP_PACKAGE_SOURCE);

		addDebugHeaders();
	}

	private void addDebugHeaders()
	{
		final boolean isAppUtilityBuild = ApiManager.isAppUtilityBuild();
		if(isAppUtilityBuild)
		{
			// Added only inside this branch, so the value sent is always "1".
			NetworkUtil.addHeader(new BasicHeader("sap-app-debug-apputility", (isAppUtilityBuild ? "1" : "0")));
		}
		if(StringUtils2.isNotEmpty(""))
		{
			NetworkUtil.addHeader(new BasicHeader("sap-app-debug-branch", ""));
			NetworkUtil.addHeader(new BasicHeader("sap-app-debug-commit", ""));
		}
	}
	
	public TheChurchApp()
	{
		// Assigning here rather than in onCreate makes the static context available before
		// onCreate runs.
		instance = this;
	}

	@Override
	public void onCreate()
	{		
		super.onCreate();

		setupHeaders();
		
		// Created during onCreate on the main thread, so the upload runs on the main looper 30
		// seconds after startup.
		final Handler handler = new Handler();
    	handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				AsyncDataUploader.transmitQueuedItems();
			}
		}, 30000);
	}
	
}
