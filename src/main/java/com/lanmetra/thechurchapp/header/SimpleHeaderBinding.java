/*
 * Binds a header layout to a HeaderItem, a title color and a circle tint. Each setter, and each
 * property change of the observed item, only records a bit in mDirtyFlags and asks for a rebind.
 * The later executeBindings pass consumes those bits and writes just the matching views: title,
 * subtitle, subtitle icon and circle background. Because the item sits in observable slot 0, edits
 * to its properties show up without setItem being called again.
 */
package com.lanmetra.thechurchapp.header;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.Converters;
import android.databinding.adapters.ViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.AppResources.R;

public class SimpleHeaderBinding extends AbstractHeaderBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Lists the untagged views, looked up by id at indices 5 to 7. That is why 8 slots are
     * requested from mapBindings.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sIncludes = null;
        sViewsWithIds.put(R.id.header_content, 5);
        sViewsWithIds.put(R.id.background_circle, 6);
        sViewsWithIds.put(R.id.header_icon, 7);
    }

    private final RelativeLayout rootLayout;
    private final TextView titleText;
    private final View circleView;
    // Bits: 0x1 item, 0x2 textColor, 0x4 circleTint, 0x8/0x10/0x20 item properties, 0x40 full rebind
    private long mDirtyFlags = -1L;

    public SimpleHeaderBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private SimpleHeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Tagged views occupy slots 0 to 4: root, subtitle text, subtitle icon, title and circle.
        // The 1 gives the base a single observable slot for the item.
        super(bindingComponent, root, 1
                , (View) bindings[6]
                , (LinearLayout) bindings[5]
                , (ImageView) bindings[7]
                , (ImageView) bindings[2]
                , (TextView) bindings[1]
                );
        this.subtitleIcon.setTag(null);
        this.subtitleText.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.titleText = (TextView) bindings[3];
        this.titleText.setTag(null);
        this.circleView = (View) bindings[4];
        this.circleView.setTag(null);
        setRootTag(root);
        // Starts with only bit 64 pending, so the first pass writes every view.
        invalidateAll();
    }

    public void setItem(HeaderItem Item) {
        // Slot 0 stops listening to the old item and listens to this one. A null item leaves the
        // title and subtitle empty and the subtitle icon visible after the next pass.
        updateRegistration(0, Item);
        this.item = Item;
        synchronized (this) {
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    public void setCircleTint(int circleTint) {
        this.circleTint = circleTint;
        synchronized (this) {
            this.mDirtyFlags |= 4;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        switch (variableId) {
            case 2:
                setCircleTint(((Integer) variable).intValue());
                break;
            case 4:
                setItem((HeaderItem) variable);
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
            default:
                return false;
        }
    }

    /**
     * A whole-item change (id 0) sets the same bit as the setter. Ids 3, 12 and 15 set 16, 8 and
     * 32 so only the dependent views refresh. Any other id returns false and schedules nothing.
     */
    private boolean onChangeItem(HeaderItem headerItem, int fieldId) {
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

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // The copy and reset happen together under the lock. A bit set while views are being
        // written is therefore kept and triggers the next pass.
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        int textColor = this.textColor;
        String headerItemSubtitle = null;
        HeaderItem item = this.item;
        String headerItemTitle = null;
        int circleTint = this.circleTint;
        int subtitleIconVisibility = 0;
        // 121 gathers bits 1, 8, 16, 32 and 64. Of those, 73 feeds the subtitle, 97 the title and
        // 81 the icon. Example: a change with id 3 leaves flags 16, which passes 121 and 81 only,
        // so just the icon visibility is recomputed.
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
                // GONE (8) when a subtitle exists, VISIBLE (0) when there is none or the item is
                // null.
                subtitleIconVisibility = hasSubtitle ? 8 : 0;
            }
        }
        if ((81 & dirtyFlags) != 0) {
            this.subtitleIcon.setVisibility(subtitleIconVisibility);
        }
        if ((73 & dirtyFlags) != 0) {
            this.subtitleText.setText(headerItemSubtitle);
        }
        // 66 is the textColor bit or a full rebind, and the color goes to the title only.
        if ((66 & dirtyFlags) != 0) {
            this.titleText.setTextColor(textColor);
        }
        if ((97 & dirtyFlags) != 0) {
            this.titleText.setText(headerItemTitle);
        }
        // 68 is the circleTint bit or a full rebind. The int color is wrapped in a color drawable
        // and set as the circle view's background.
        if ((68 & dirtyFlags) != 0) {
            ViewBindingAdapter.setBackground(this.circleView, Converters.convertColorToDrawable(circleTint));
        }
    }

    /**
     * Replaces any pending bits with 64, which passes every mask in executeBindings.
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
