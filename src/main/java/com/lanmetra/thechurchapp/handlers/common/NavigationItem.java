/*
 * Serializable, observable menu entry holding a title, icon, images, subtitle and a list of
 * actions, whose first NavigationHandler serves as the item's default handler.
 * setNavigationHandler replaces the actions with that single handler, while getNavigationHandler
 * finds and caches it lazily when only actions was filled. Items built as buttons force their
 * handler external each time it is read.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;

public class NavigationItem extends android.databinding.BaseObservable implements Serializable {

    @Expose
    public ArrayList<ActionHandler> actions;
    @Expose
    public String title;
    public String icon;
    /**
     * Cached default handler; setNavigationHandler keeps it in step with actions.
     */
    protected NavigationHandler defaultHandler;
    @Expose
    public ImageSet images;
    @Expose
    public String subtitle;
    public String handlerName;
    public Uri uri;
    private String priorityName;
    private boolean isButton;

    public NavigationItem() {
    }

    public NavigationItem(final NavigationHandler handler) {
        setNavigationHandler(handler);
        isButton = false;
    }

    public NavigationItem(boolean isButton) {
        setNavigationHandler(new NavigationHandler());
        this.isButton = isButton;
    }

    /**
     * Builds a button item titled from a string resource; the handler made by the boolean
     * constructor is replaced by one created from actionText and actionUrl.
     */
    public static NavigationItem createNavigationItem(int titleStringId, String actionText, URL actionUrl) {
        NavigationItem navigationItem = new NavigationItem(true);
        navigationItem.setName(TheChurchApp.getInstance().getResources().getString(titleStringId));
        NavigationHandler navigationHandler = NavigationHandler.CreateHandler(actionText, actionUrl);
        navigationItem.setNavigationHandler(navigationHandler);

        return navigationItem;
    }

    /**
     * Creates a copy of this {@link NavigationItem} instance.
     */
    public NavigationItem copy() {
        // Copies only title, icon, handler and the button flag; the copy holds the same handler
        // object, not a duplicate, and images, subtitle, uri and the other fields stay unset.
        NavigationItem item = new NavigationItem(isButton);
        item.title = this.title;
        item.icon = this.icon;
        item.setNavigationHandler(this.getNavigationHandler());
        item.isButton = this.isButton;
        return item;
    }

    public ArrayList<ActionHandler> getActions() {
        return actions;
    }

    public String getName() {
        return title;
    }

    public NavigationHandler getNavigationHandler() {
        // Picks the first action that is a NavigationHandler or a subclass of it and caches it, so
        // later calls return the cache until setNavigationHandler replaces it.
        if (defaultHandler == null && actions != null) {
            for (ActionHandler ah : actions) {
                if (NavigationHandler.class.isAssignableFrom(ah.getClass())) {
                    defaultHandler = (NavigationHandler) ah;
                    break;
                }
            }
        }
        // Runs on every read, so a button's handler is forced external even if it was changed
        // after the item was created.
        if (isButton() && defaultHandler != null) {
            defaultHandler.forceExternal();
        }

        return defaultHandler;
    }

    public boolean hideItem() {
        boolean hideItem = false;
        NavigationHandler navigationHandler = getNavigationHandler();
        if (navigationHandler != null && navigationHandler.feedUri != null) {
            String feedUrl = navigationHandler.feedUri.toString();
            // Items whose feed URL contains itunes.apple.com are hidden; items with no handler or
            // no feed are shown.
            if (feedUrl.contains("itunes.apple.com")) {
                hideItem = true;
            }
        }
        return hideItem;
    }

    public boolean isButton() {
        return isButton;
    }

    public void reuse() {
        // Clears the item for reuse; images, subtitle, uri and the button flag keep their values.
        title = null;
        icon = null;
        setNavigationHandler(new NavigationHandler());
    }

    public void setName(final String name) {
        title = name;
    }

    public void setNavigationHandler(final NavigationHandler navigationHandler) {
        // A fresh one-element list, so any earlier actions are dropped; a null handler gives a
        // list holding one null.
        actions = new ArrayList<ActionHandler>();
        actions.add(navigationHandler);

        defaultHandler = navigationHandler;
    }

    public void setPriorityName(final String priorityName) {
        this.priorityName = priorityName;
    }
}
