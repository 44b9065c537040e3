package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.ArrayList;

/**
 * The screens a handler returns through when it is left: the chain below home, last one shown
 * first.
 */
public class BackNavigation {

    @Expose
    public ArrayList<ActionHandler> actions;

    public NavigationHandler getLastNavigationHandler() {
        if (actions != null) {
            for (int i = actions.size() - 1; i >= 0; i--) {
                if (actions.get(i) instanceof NavigationHandler) {
                    return (NavigationHandler) actions.get(i);
                }
            }
        }
        return null;
    }
}
