/*
 * Handles taps on the menu badge. A tap opens a fixed badge link through NavigationHandler's
 * "externalBrowser" route from the menu's activity, and the long hold inherited from
 * AppMenu.MenuTouchListener opens the debug screen.
 */
package com.lanmetra.widgets.appMenu;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.StringUtils2;

class BadgeTouchListener extends AppMenu.MenuTouchListener {
    final AppMenu appMenu;

    BadgeTouchListener(AppMenu appMenu, Context context) {
        // MenuTouchListener is an inner class of AppMenu, so the superclass constructor needs an
        // enclosing AppMenu instance.
        appMenu.super(context);
        this.appMenu = appMenu;
    }

    /**
     * Open the badge link in an external browser.
     *
     * @param v The view.
     */
    @Override
    public void onTap(View v) {
        Log.d("Touch", "onClick()");
        if(StringUtils2.isNotEmpty("http://pi.vendor.example/app-badge/vendor")) {
            NavigationHandler.navigate("externalBrowser", "http://pi.vendor.example/app-badge/vendor", appMenu.activity);
        }
    }
}
