/*
 * Keeps a profile header in step with a main HeaderItem, an optional secondary HeaderItem and a
 * title text color. Setters and property callbacks from the two observed items only set bits in
 * mDirtyFlags and request a rebind. executeBindings later takes and clears those bits and updates
 * only the views tied to them. The main item drives the title, subtitle and subtitle icon, while
 * the secondary item only decides whether secondaryView and moreButton show.
 */
package com.lanmetra.thechurchapp.header;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.AppResources.R;

public class ProfileHeaderBinding extends AbstractProfileHeaderBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sIncludes = null;
        // Views found by id come after the tagged ones, at indices 6 to 9, so mapBindings must be
        // asked for 10 slots.
        sViewsWithIds.put(R.id.header_content, 6);
        sViewsWithIds.put(R.id.profile_circle, 7);
        sViewsWithIds.put(R.id.background_circle, 8);
        sViewsWithIds.put(R.id.header_icon, 9);
    }

    private final RelativeLayout rootLayout;
    private final View secondaryView;
    // Bits: 0x1 item, 0x2 secondaryItem, 0x4 textColor, 0x8/0x10/0x20 item properties, 0x40 full rebind
    private long mDirtyFlags = -1L;

    public ProfileHeaderBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }

    private ProfileHeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 reserves two observable slots: slot 0 for item and slot 1 for secondaryItem,
        // matching the updateRegistration calls.
        super(bindingComponent, root, 2
                , (View) bindings[8]
                , (RelativeLayout) bindings[6]
                , (ImageView) bindings[9]
                , (ImageView) bindings[2]
                , (TextView) bindings[1]
                , (RelativeLayout) bindings[7]
                , (TextView) bindings[3]
                , (ImageButton) bindings[5]
                );
        this.subtitleIcon.setTag(null);
        this.subtitleText.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.secondaryView = (View) bindings[4];
        this.secondaryView.setTag(null);
        this.titleText.setTag(null);
        this.moreButton.setTag(null);
        setRootTag(root);
        // Leaves only the full-rebind bit, so the first pass fills every view even if no setter
        // has run.
        invalidateAll();
    }

    public void setItem(HeaderItem Item) {
        // Moves the change listener from the previous item to this one, so property changes of the
        // new item reach onFieldChange through slot 0.
        updateRegistration(0, Item);
        this.item = Item;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        synchronized (this) {
            this.mDirtyFlags |= 4;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }

    public void setSecondaryItem(HeaderItem secondaryItem) {
        // Slot 1 observes the secondary item. A null value just drops the old listener, and the
        // next pass hides secondaryView and moreButton.
        updateRegistration(1, secondaryItem);
        this.secondaryItem = secondaryItem;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(10);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch (variableId) {
            case 4:
                setItem((HeaderItem) variable);
                break;
            case 10:
                setSecondaryItem((HeaderItem) variable);
                break;
            case 13:
                setTextColor(((Integer) variable).intValue());
                break;
            default:
                variableSet = false;
                break;
        }
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return onChangeItem((HeaderItem) object, fieldId);
            case 1:
                return onChangeSecondaryItem((HeaderItem) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeItem(HeaderItem headerItem, int fieldId) {
        // Id 0 means the whole item changed and sets the item bit. Ids 3, 12 and 15 each set one
        // narrower bit, and any other id returns false.
        boolean result = true;
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    this.mDirtyFlags |= 1;
                    break;
                }
            default:
                result = false;
                break;
            case 3:
                synchronized (this) {
                    this.mDirtyFlags |= 16;
                    break;
                }
            case 12:
                synchronized (this) {
                    this.mDirtyFlags |= 8;
                    break;
                }
            case 15:
                synchronized (this) {
                    this.mDirtyFlags |= 32;
                    break;
                }
        }
        return result;
    }

    private boolean onChangeSecondaryItem(HeaderItem headerItem, int fieldId) {
        // Only a whole-object change counts, since none of the secondary item's properties are
        // read.
        boolean result = true;
        switch (fieldId) {
            case 0:
                synchronized (this) {
                    this.mDirtyFlags |= 2;
                    break;
                }
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Take and clear the flags under the lock, so a bit set by a change arriving during
            // this pass survives for the next one.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        int textColor = this.textColor;
        String headerItemSubtitle = null;
        HeaderItem item = this.item;
        String headerItemTitle = null;
        HeaderItem secondaryItem = this.secondaryItem;
        int subtitleIconVisibility = 0;
        // 121 is any item bit. Inner masks are 73 (item, id 12 or full) for the subtitle, 97
        // (item, id 15 or full) for the title and 81 (item, id 3 or full) for the subtitle icon.
        // Example: if only id 12 fired, the flags are 8, so only the subtitle is read and set.
        if ((121 & dirtyFlags) != 0) {
            if ((73 & dirtyFlags) != 0 && item != null) {
                headerItemSubtitle = item.subtitle;
            }
            if ((97 & dirtyFlags) != 0 && item != null) {
                headerItemTitle = item.title;
            }
            if ((81 & dirtyFlags) != 0) {
                boolean hasSubtitle = item != null ? item.getHasSubtitle() : false;
                if ((81 & dirtyFlags) != 0) {
                    if (hasSubtitle) {
                        dirtyFlags |= 256;
                    } else {
                        dirtyFlags |= 128;
                    }
                }
                // GONE (8) hides the icon when the item has a subtitle. VISIBLE (0) shows it when
                // there is none or the item is null.
                subtitleIconVisibility = hasSubtitle ? 8 : 0;
            }
        }
        int secondaryViewVisibility = 0;
        // 66 is the secondaryItem bit or a full rebind. secondaryView and moreButton share one
        // visibility and are visible only while secondaryItem is non-null.
        if ((66 & dirtyFlags) != 0) {
            boolean hasSecondaryItem = secondaryItem != null;
            if ((66 & dirtyFlags) != 0) {
                if (hasSecondaryItem) {
                    dirtyFlags |= 1024;
                } else {
                    dirtyFlags |= 512;
                }
            }
            secondaryViewVisibility = hasSecondaryItem ? 0 : 8;
        }
        if ((81 & dirtyFlags) != 0) {
            this.subtitleIcon.setVisibility(subtitleIconVisibility);
        }
        if ((73 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.subtitleText, headerItemSubtitle);
        }
        if ((66 & dirtyFlags) != 0) {
            this.secondaryView.setVisibility(secondaryViewVisibility);
            this.moreButton.setVisibility(secondaryViewVisibility);
        }
        // 68 is the textColor bit or a full rebind.
        if ((68 & dirtyFlags) != 0) {
            this.titleText.setTextColor(textColor);
        }
        if ((97 & dirtyFlags) != 0) {
            TextViewBindingAdapter.setText(this.titleText, headerItemTitle);
        }
    }

    /**
     * Overwrites rather than adds. 64 alone matches every mask in executeBindings, so each view is
     * refreshed.
     */
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 64;
        }
        requestRebind();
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
}
