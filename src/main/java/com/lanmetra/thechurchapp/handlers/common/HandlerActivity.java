/*
 * Map-capable activity that shows a FragmentCompatNavigationHandler passed in its intent under
 * "keyHandlerParcel". onCreate sets up the action bar, reads the handler and calls initContent.
 * initContent runs the prepareContent hook, registers the activity as the handler's callback and
 * sets the screen's view. It then loads data, or refreshes if data is already there.
 * refreshContent and onResult update the title and the screen, and pause and resume are forwarded
 * to the screen.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.amazon.geo.maps.MapActivity;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.api.ContentCallback;
import com.lanmetra.thechurchapp.api.StringCallback;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.widgets.FadingTextView;
import com.lanmetra.widgets.screen.HandlerScreen;

public class HandlerActivity extends MapActivity
		implements ContentCallback, StringCallback {
	protected HandlerScreen screen;
	protected FragmentCompatNavigationHandler handler = null;

	/**
	 * Does nothing without a handler. prepareContent runs before createContentView so subclasses
	 * can assign screen first.
	 */
	private void initContent() {
		if (handler != null) {
			prepareContent();
			handler.setHandlerFragmentCompatCallback(this);
			setContentView(createContentView());

			// A handler that already holds data, for example after a rotation, is refreshed rather
			// than reloaded.
			if (!handler.hasData()) {
				handler.loadData();
			} else {
				refreshContent();
			}
		}
	}

	@Override
	public void refreshContent() {
		// The title is set only once data has loaded.
		if (handler != null && handler.hasData()) {
			onResult(handler.getTitle());
		}
		if (screen != null) {
			screen.refresh();
		}
	}

	@Override
	public void pauseContent() {
		if (screen != null) {
			screen.pause();
		}
	}

	@Override
	public void onResult(String title) {
		// update action bar title
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			FadingTextView actionBarTitle = (FadingTextView) findViewById(R.id.actionbar_title);
			if (actionBarTitle != null) {
				actionBarTitle.setText(title);
			}
		}
	}

	protected void prepareContent() {
	}

	public View createContentView() {
		return screen != null ? screen.getView() : null;
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Phones are forced back to portrait instead of rebuilding content; tablets and portrait
		// changes rebuild the view.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !ScreenUtils.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			initContent();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// setup action bar
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setLogo(AppUtil.getActionBarIconResId());
		}

		getWindow().setFormat(PixelFormat.RGBA_8888);
		// Null when the extra is missing, in which case initContent does nothing.
		handler = (FragmentCompatNavigationHandler) intent.getParcelableExtra("keyHandlerParcel");
		initContent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = true;
		// Search, home (which closes the activity) and now-playing are handled here; other items
		// go to the superclass.
		switch (item.getItemId()) {
			case R.id.menuitem_search:
				AppUtil.openSearch();
				break;
			case android.R.id.home:
				finish();
				break;
			case R.id.nowPlayingButton:
				AudioPlayer.getInstance().navigatePlaylist(this);
				break;
			default:
				rtn = super.onOptionsItemSelected(item);
				break;
		}
		return rtn;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		AppUtil.updateActionBarMenu(menu, this);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (screen != null) {
			screen.resume();
		}
	}
}
