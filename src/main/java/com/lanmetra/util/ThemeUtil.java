package com.lanmetra.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.mediarouter.R;
import android.view.View;
import android.view.ViewGroup;

public class ThemeUtil {
	
	/**
	 * If this activity is associated to an ApplicationInstance, the theme for that instance is applied. If not, the theme for the current instance is reset.
	 */
	public static void applyInstanceTheme(Activity activity) {
		ApplicationInstance instance = AppUtil.getAssociatedInstance(activity);
		// The associated theme is applied only when it differs from the current instance;
		// otherwise the current theming instance is reapplied.
		if (instance != null && ApplicationInstance.getCurrentInstance() != instance) {
			applyInstanceColors(activity, null, instance);
		} else {
			resetTheme(activity);
		}
	}
	
	/**
	 * Applies the theme for the current theming instance.
	 */
	public static void applyThemeToActivity(Activity activity, ViewGroup layout) {
		applyInstanceColors(activity, layout, ApplicationInstance.getInstanceForTheming());
	}
	
	/**
	 * Applies the given color to various xml elements.
	 */
	public static void applyBackgroundColor(Activity activity, ViewGroup layout, int color) {
		boolean actionBar = false;
    	
    	int[] viewIds = {
    			R.id.action_bar_container, 
    			com.lanmetra.thechurchapp.AppResources.R.id.app_bar
    	};
		// A transparent color colors no view, so the window background is cleared below.
		if (color != Color.TRANSPARENT) {
			for(int viewId: viewIds) {	    		
	    		// With a layout, only views inside it are searched; otherwise the whole activity.
	    		View view = (layout != null) ? layout.findViewById(viewId) : activity.findViewById(viewId);
	    		if (view != null) {
	    			view.setBackgroundColor(color);
	    			// Only the action bar container counts; coloring app_bar alone leaves the
	    			// window background cleared.
	    			if (viewId == R.id.action_bar_container) actionBar = true;
	    		}
	    	}
		}
		
    	// the window background takes the color only if the action bar was colored
    	Drawable bgd = actionBar ? new ColorDrawable(color) : null;
    	activity.getWindow().setBackgroundDrawable(bgd);
    	
    	// for android 5.0+, we also set the color of the task header in the recents screen.
    	if (actionBar && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
    		String label = "Sample Church";
    		Bitmap icon = null;
    		ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(label, icon, color);
    		activity.setTaskDescription(taskDesc);
    	}
	}
	
	/**
	 * Applies theming for the given ApplicationInstance to the given activity.
	 */
	public static void applyInstanceColors(Activity activity, ViewGroup layout, ApplicationInstance instance) {
		if (instance != null) {
			int themeColor = instance.getTopBarColor();
			// Any top bar color other than white becomes black, so only white or black is applied.
			// Example: a blue top bar is themed black.
			themeColor = !ColorUtils.isColorEqual(themeColor, Color.WHITE) ? Color.BLACK : themeColor;
			applyBackgroundColor(activity, layout, themeColor);
		}
	}
	
	/**
	 * Applies the theme of the current theming instance to the activity.
	 */
	public static void resetTheme(Activity activity) {
		applyThemeToActivity(activity, null);		
	}
	
}
