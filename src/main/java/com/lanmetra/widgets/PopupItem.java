package com.lanmetra.widgets;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * One row of an ItemPopupWindow: an id, a label and an optional icon (0 for none), shown checked
 * while the item is active. Changing an item redraws the window it was added to.
 */
public class PopupItem {
    /**
     * The window the item was added to; set by ItemPopupWindow.addItem.
     */
    public ItemPopupWindow popupWindow = null;

    public int iconResId;

    private int id;
    private int textResId;
    private boolean active = false;
    private boolean enabled = true;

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
        return enabled;
    }

    public int getIcon() {
        return iconResId;
    }

    public CharSequence getLabel() {
        return textResId != 0 ? TheChurchApp.getInstance().getString(textResId) : null;
    }

    public void setActive(boolean active) {
        this.active = active;
        refreshWindow();
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
        refreshWindow();
    }

    public void setTextResId(int textResId) {
        this.textResId = textResId;
        refreshWindow();
    }

    private void refreshWindow() {
        if (popupWindow != null) {
            popupWindow.refresh();
        }
    }
}
