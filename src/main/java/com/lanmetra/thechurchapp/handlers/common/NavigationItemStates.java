package com.lanmetra.thechurchapp.handlers.common;

import java.util.HashMap;

/**
 * A collection of NavigationItems, each of which specifies how the item should
 * be displayed depending on the state of the view (e.g., Normal, Loading)
 */
public class NavigationItemStates extends HashMap<String, NavigationItem> {
	public NavigationItem getNavigationItemForState(ViewState viewState) {
		return this.get(viewState == ViewState.LOADING ? "loading" : null);
	}
}
