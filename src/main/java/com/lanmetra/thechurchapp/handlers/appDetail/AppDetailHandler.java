/*
 * Holds parsed app-detail data and supplies the fragment that shows it, plus a new AppDetailParser
 * on each call.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

public class AppDetailHandler extends NavigationHandler {
	
	public String theme;
	
	public String title;

	public AppDetailInfo app;
	
	public boolean iconPreRendered;
	
	protected HandlerFragment fragment = null;
		
	public AppDetailHandler() {
		type = HandlerType.AppDetail;
		app = new AppDetailInfo();
	}

	@Override
	public HandlerFragment getFragment() {
		
		// One fragment is cached until resetFragment clears it; the next call then builds a new
		// one.
		if (fragment == null)
			fragment = new AppDetailFragment(this);

		return fragment;
	}

	@Override
	public void resetFragment() {
		fragment = null;
	}

	@Override
	public ContentParser getParser() {
		return new AppDetailParser();
	}
}
