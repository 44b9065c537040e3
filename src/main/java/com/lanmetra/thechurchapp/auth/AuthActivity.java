/*
 * Hosts the authentication screens. It shows no background, no home or up button, and a close menu
 * item that finishes the activity. Activity results go only to the listener currently held in
 * resultListener. When none is set, results are dropped.
 */
package com.lanmetra.thechurchapp.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.AppResources.R;

public class AuthActivity extends FragmentHostActivity
{
	/**
	 * Callback for results forwarded by onActivityResult; its boolean return value is ignored.
	 */
	public interface ActivityResultListener
	{
		boolean onResult(int requestCode, int resultCode, Intent data);
	}
	
	/**
	 * Plain public field, so whoever assigns last replaces the previous listener.
	 */
	public ActivityResultListener resultListener = null;
	
	@Override
	protected boolean isBackgroundEnabled()
	{
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The super implementation is not called, so results reach only this listener.
		if (resultListener != null)
			resultListener.onResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The action bar is styled before super.onCreate runs; if there is no bar yet, the styling
		// is skipped.
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setElevation(0);
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);	
			getSupportActionBar().setDisplayShowHomeEnabled(false);
		}

		super.onCreate(savedInstanceState);

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The parent builds its menu first, and its return value is passed back unchanged.
		boolean result = super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.auth_activity, menu);
		
		MenuItem item = menu.findItem(R.id.menuitem_close);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Closing only finishes the activity; hosted fragments react to this in their own
				// onDestroy.
				AuthActivity.this.finish();
				return true;
			}
		});
		
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// We don't want to call super here.
		return true;
	}
}
