/*
 * Switches a fragment host activity's window between fullscreen and normal display, and reports
 * whether its support action bar is on screen.
 */
package com.lanmetra.thechurchapp;

import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.WindowManager;

public class FullscreenFragmentActivity extends FragmentHostActivity {
	public FullscreenFragmentActivity() {
		super();
	}

	/**
	 * Each branch clears the opposite window flag before adding its own, so the window never
	 * carries both FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN.
	 */
	private void setFullscreenFlags(boolean showSystemUi) {
		if (showSystemUi) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public void setFullscreen(boolean showSystemUi) {
		setFullscreenFlags(showSystemUi);
		// Window flags alone leave the navigation bar up, so the decor view's system UI visibility
		// is edited bitwise, keeping every other visibility bit as it was.
		View decorView = getWindow().getDecorView();
		if (showSystemUi) {
			decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else {
			decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	/**
	 * Returns true only when a support action bar exists and is showing; with no action bar it
	 * returns false.
	 */
	public boolean isSapTimestampExpired() {
		ActionBar actionBar = this.getSupportActionBar();
		return actionBar != null && actionBar.isShowing();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
