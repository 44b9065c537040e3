/*
 * Installs a share menu item whose provider shows only a chooser sub-menu, and signals a listener
 * just before that sub-menu fills. setup inflates the item from a menu resource when it is
 * missing, then setupMenuItem configures the provider found on the item with a history file, the
 * share intent from SharingData and the listener, and clears any action view. onPrepareSubMenu
 * notifies the listener, lets the base class fill the targets, then renames every entry that opens
 * a nested sub-menu.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.SharingData;

public class TCAShareActionProvider extends ShareActionProvider {
    private static final int LAYOUT = R.menu.tca_share_action_provider;
    private static final int ID_MENU_ITEM_SHARE = R.id.menuitem_share;

    private OnPreparedSubMenuListener onPreparedSubMenuListener = null;

    public TCAShareActionProvider(Context context) {
        super(context);
    }

    public static void setup(Context context, Menu menu, SharingData sharingData, OnPreparedSubMenuListener onPreparedSubMenuListener) {
        // Nothing happens with no menu, no sharing data or no content, or when the context is not
        // an AppCompatActivity, which supplies the menu inflater.
        if (menu != null && sharingData != null && sharingData.hasContent()) {
            if (context instanceof AppCompatActivity) {
                // Attempt to find share item on menu
                MenuItem shareMenuItem = menu.findItem(ID_MENU_ITEM_SHARE);
                // Inflating only when the item is absent keeps repeated calls on the same menu
                // from adding duplicate share items.
                if (shareMenuItem == null) {
                    // Menu item not added. Add it
                    final AppCompatActivity activity = (AppCompatActivity) context;
                    MenuInflater inflater = activity.getMenuInflater();
                    inflater.inflate(LAYOUT, menu);
                    // Grab share menu item
                    shareMenuItem = menu.findItem(ID_MENU_ITEM_SHARE);
                }

                // Setup menu item
                TCAShareActionProvider.setupMenuItem(context, shareMenuItem, sharingData, onPreparedSubMenuListener);
            }
        }
    }

    public static void setupMenuItem(Context context, MenuItem shareMenuItem, SharingData sharingData, OnPreparedSubMenuListener onPreparedSubMenuListener) {
        // Grab TCAShareActionProvider and set the intent
        final TCAShareActionProvider shareActionProvider = (TCAShareActionProvider) MenuItemCompat.getActionProvider(shareMenuItem);
        // Every setup uses the same file name, so chooser history is kept in one place across
        // menus.
        final String shareHistoryFileName = "share_history.xml";
        shareActionProvider.setShareHistoryFileName(shareHistoryFileName);
        shareActionProvider.setShareIntent(sharingData.createShareIntent());
        shareActionProvider.setOnPreparedSubMenuListener(onPreparedSubMenuListener);

        // Attach the provider to the menu item
        MenuItemCompat.setActionView(shareMenuItem, null);
        MenuItemCompat.setActionProvider(shareMenuItem, shareActionProvider);
    }

    // Always report a sub-menu
    @Override
    public boolean hasSubMenu() {
        // Reporting a sub-menu makes the menu call onPrepareSubMenu to build the target list, even
        // though onCreateActionView supplies no view.
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        // Callback - Let listener know the sub-menu is about to be displayed
        if (null != this.onPreparedSubMenuListener) {
            this.onPreparedSubMenuListener.onSubMenuPrepared();
        }

        // Complete action
        super.onPrepareSubMenu(subMenu);

        // TCA - Rename overflow
        for (int i = 0; i < subMenu.size(); i++) {
            MenuItem item = subMenu.getItem(i);
            // An entry with its own sub-menu holds the remaining share targets; only its title
            // changes.
            if (item.hasSubMenu()) {
                item.setTitle("See All");
            }
        }
    }

    @Override
    public View onCreateActionView() {
        // Return null here to prevent the main action item from showing
        return null;
    }

    public void setOnPreparedSubMenuListener(OnPreparedSubMenuListener onPreparedSubMenuListener) {
        this.onPreparedSubMenuListener = onPreparedSubMenuListener;
    }

    public interface OnPreparedSubMenuListener {
        void onSubMenuPrepared();
    }
}
