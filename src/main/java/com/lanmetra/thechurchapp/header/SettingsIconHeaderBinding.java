/*
 * Shows a HeaderItem's title and subtitle in two text views, next to an icon and a background
 * circle that are looked up by id but never bound. setHeaderItem registers the item as observed
 * under local id 0, so later property changes reach onFieldChange and then onChangeHeaderItem,
 * which marks one bit per field. executeBindings resets the flags and updates only the text views
 * whose bits are set. bind accepts only a view carrying this layout's tag.
 */
package com.lanmetra.thechurchapp.header;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;

/**
 * Dirty bits: 1 is the item itself or its field 0, 2 is field 12, 4 is field 15 and 8 is a full
 * rebind.
 */
public class SettingsIconHeaderBinding extends android.databinding.ViewDataBinding {
    private static final IncludedLayouts sIncludes = null;
    /**
     * Views listed here are located by id into binding slots 3 and 4, so the constructor leaves
     * their tags alone.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private HeaderItem headerItem;
    private long mDirtyFlags = -1;
    public final View backgroundCircle;
    public final LinearLayout container;
    public final ImageView headerIcon;
    public final TextView subtitleText;
    public final TextView titleText;

    static {
        sViewsWithIds.put(R.id.background_circle, 3);
        sViewsWithIds.put(R.id.header_icon, 4);
    }

    public SettingsIconHeaderBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.backgroundCircle = (View) bindings[3];
        this.container = (LinearLayout) bindings[0];
        this.container.setTag(null);
        this.headerIcon = (ImageView) bindings[4];
        this.subtitleText = (TextView) bindings[1];
        this.subtitleText.setTag(null);
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag(null);
        setRootTag(root);
        markAllDirty();
    }

    public static SettingsIconHeaderBinding bind(View view, android.databinding.DataBindingComponent bindingComponent) {
        // Any other tag, including none, throws a RuntimeException naming the tag found.
        if ("layout/settings_icon_header_0".equals(view.getTag())) {
            return new SettingsIconHeaderBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    /**
     * Field 0 marks both texts stale through bit 1, while fields 12 and 15 each mark one text;
     * unknown ids return false and mark nothing.
     */
    private boolean onChangeHeaderItem(HeaderItem headerItem, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    this.mDirtyFlags |= 1;
                }
                return true;
            case 12:
                synchronized (this) {
                    this.mDirtyFlags |= 2;
                }
                return true;
            case 15:
                synchronized (this) {
                    this.mDirtyFlags |= 4;
                }
                return true;
            default:
                return false;
        }
    }

    public void setHeaderItem(HeaderItem headerItem) {
        // Registering before storing moves observation to the new item under local id 0, so its
        // changes come back through onFieldChange.
        updateRegistration(0, headerItem);
        this.headerItem = headerItem;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        // Id 4 is the id that setVariable(int, Object) maps to setHeaderItem.
        notifyPropertyChanged(4);
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        switch (variableId) {
            case 4:
                setHeaderItem((HeaderItem) variable);
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeHeaderItem((HeaderItem) object, fieldId);
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        String headerItemTitle = null;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        HeaderItem headerItem = this.headerItem;
        String headerItemSubtitle = null;
        // Mask 15 is any bit at all; within it 11 (bits 1, 2, 8) selects the subtitle and 13 (bits
        // 1, 4, 8) the title, so a field 12 change alone re-reads only the subtitle.
        if ((15 & dirtyFlags) != 0) {
            // With a null item the text stays null and is still set, which clears the view rather
            // than leaving the old text.
            if (!((11 & dirtyFlags) == 0 || headerItem == null)) {
                headerItemSubtitle = headerItem.subtitle;
            }
            if (!((13 & dirtyFlags) == 0 || headerItem == null)) {
                headerItemTitle = headerItem.title;
            }
        }
        if ((11 & dirtyFlags) != 0) {
            this.subtitleText.setText(headerItemSubtitle);
        }
        if ((13 & dirtyFlags) != 0) {
            this.titleText.setText(headerItemTitle);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    public void markAllDirty() {
        synchronized (this) {
            // Assigned, not OR-ed; 8 lies in both masks 11 and 13, so the next pass sets both
            // texts.
            this.mDirtyFlags = 8;
        }
        requestRebind();
    }
}
