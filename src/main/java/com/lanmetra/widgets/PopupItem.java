package com.lanmetra.widgets;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * One entry of an ItemPopupWindow: an id, a label and an optional icon (0 for none), and a
 * checked state that the icon shows. Changing an item redraws the window it was added to.
 */
public class PopupItem {
    ItemPopupWindow popupWindow;
    int iconResId;
    private final int id;
    private int textResId;
    private boolean active = false;

    public PopupItem(int id, int textResId, int iconResId) {
        this.id = id;
        this.textResId = textResId;
        this.iconResId = iconResId;
    }

    public int getId() {
        return id;
    }

    public boolean isChecked() {
        return active;
    }

    public boolean isEnabled() {
        return true;
    }

    public String getLabel() {
        return textResId != 0 ? TheChurchApp.getInstance().getString(textResId) : null;
    }

    public Drawable getIcon() {
        return iconResId > 0 ? ContextCompat.getDrawable(TheChurchApp.getInstance(), iconResId) : null;
    }

    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            refreshWindow();
        }
    }

    public void setIconResId(int iconResId) {
        if (this.iconResId != iconResId) {
            this.iconResId = iconResId;
            refreshWindow();
        }
    }

    public void setTextResId(int textResId) {
        if (this.textResId != textResId) {
            this.textResId = textResId;
            refreshWindow();
        }
    }

    private void refreshWindow() {
        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }
}
