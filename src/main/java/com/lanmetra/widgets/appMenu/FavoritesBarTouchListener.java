/*
 * Handles taps on the favorites bar. A tap navigates to the current application instance from the
 * menu's activity and then closes the drawer. The inherited long hold opens the debug screen.
 */
package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.lanmetra.util.ApplicationInstance;

class FavoritesBarTouchListener extends AppMenu.MenuTouchListener {
    final AppMenu appMenu;

    public FavoritesBarTouchListener(AppMenu appMenu, Context context) {
        // An enclosing AppMenu is needed by the inner superclass, and onTap uses its drawer.
        appMenu.super(context);
        this.appMenu = appMenu;
    }

    /**
     * Navigate to the active application.
     *
     * @param v The view.
     */
    @Override
    public void onTap(View v) {
        ApplicationInstance.getCurrentInstance().navigate(appMenu.activity);
        appMenu.drawerLayout.closeDrawer(Gravity.START);
    }
}
