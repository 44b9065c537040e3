package com.lanmetra.util.trigger;

/**
 * The places on screen a coach mark (trigger) can point at.
 */
public enum TriggerKey {
	SEARCH,
	KEBABMENU,
	KEBABMENU_FAVORITES,
	SIDEMENU
}
