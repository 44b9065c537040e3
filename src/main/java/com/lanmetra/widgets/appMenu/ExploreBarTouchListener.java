package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ViewUtils;

/**
 * Handles taps on the explore bar. If favorites are enabled, a tap shows the favorites list inside
 * the drawer; otherwise it opens the structure's first navigation item and closes the drawer. The
 * inherited long hold opens the debug screen.
 */
class ExploreBarTouchListener extends AppMenu.MenuTouchListener {
    final AppMenu appMenu;

    public ExploreBarTouchListener(AppMenu appMenu, Context context) {
        // An enclosing AppMenu is needed by the inner superclass, and the same instance is kept
        // for onTap.
        appMenu.super(context);
        this.appMenu = appMenu;
    }

    /**
     * Open the favorites list, or the first navigation item if favorites are disabled.
     *
     * @param v The view.
     */
    @Override
    public void onTap(View v) {
        if(ApplicationInstance.getRootInstance().isFavoritesEnabled()) {
            ViewUtils.setVisible(appMenu.activity.findViewById(R.id.favorites_list), true, appMenu.activity);
        }
        else {
            appMenu.openFirstItem();
            appMenu.drawerLayout.closeDrawer(Gravity.START);
        }
    }
}
