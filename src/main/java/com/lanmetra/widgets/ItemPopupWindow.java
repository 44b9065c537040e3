/*
 * Shows a modal dropdown list of PopupItem rows anchored to a view and passes taps to an optional
 * listener. Items come in through addItem, which gives each item a reference back to this window,
 * and they are held in a single adapter created on first use, which draws a check-box icon and a
 * label for each row. showAt sets the audio player's popup flag before showing, and onDismiss,
 * registered in the constructor, clears it again. A tap closes the window unless the listener
 * returns true.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.AudioPlayer;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;

public class ItemPopupWindow extends ListPopupWindow implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
	private ItemClickListener clickListener = null;
	private PopupItemAdapter adapter;
	private Context context;

	public ItemPopupWindow(Context context, int width, int gravity) {
		super(context);
		this.context = context;
		this.setContentWidth(width);
		this.setDropDownGravity(gravity);
		// The adapter comes from getOrCreateAdapter because the field is still null here; context
		// must already be assigned above, since the adapter is built from it.
		this.setAdapter(getOrCreateAdapter());
		this.setBackgroundDrawable(ContextCompat.getDrawable(TheChurchApp.getInstance(), R.drawable.background_popuplist));
		this.setModal(true);
		// The window is its own dismiss and click listener, which is how onDismiss gets to reset
		// the player flag and onItemClick gets to decide on dismissal.
		this.setOnDismissListener(this);
		this.setOnItemClickListener(this);
	}

	private PopupItemAdapter getOrCreateAdapter() {
		if(adapter == null) {
			adapter = new PopupItemAdapter(context);
		}

		return adapter;
	}

	public PopupItem getItem(int position) {
		// A position at or past the count gives null instead of an exception; with 3 items,
		// getItem(3) returns null. Negative positions are not checked here.
		return getOrCreateAdapter().getCount() > position ? getOrCreateAdapter().getItem(position) : null;
	}

    public void clear() {
        getOrCreateAdapter().clear();
    }

	public void showAt(View anchor) {
		// Flag the player while the popup is visible; cleared again in onDismiss
		AudioPlayer.getInstance().setPopupShowing(true);
		setAnchorView(anchor);
		show();
	}

	public void setItemClickListener(ItemClickListener clickListener) {
		this.clickListener = clickListener;
	}

    public void addItem(PopupItem item) {
        // The back-reference is set before the item joins the adapter, so the item can reach its
        // window from the moment it is listed.
        item.popupWindow = this;
		getOrCreateAdapter().add(item);
	}

    public int getCount() {
        return getOrCreateAdapter().getCount();
    }

	public void refresh() {
		// Redraws rows after an item's state has been changed in place, since the adapter only
		// redraws when notified.
		getOrCreateAdapter().notifyDataSetChanged();
	}

	public interface ItemClickListener {
		/**
		 * Called when the user selects an item in the PopupWindow
		 * @param window - the parent PopupWindow from which the event originated
		 * @param item - the PopupItem that was selected
		 * @return false if the default behavior should be used (window dismissal, etc.), true if it should be canceled
		 */
		boolean onItemClicked(ItemPopupWindow window, PopupItem item);
	}

	@Override
	public void onDismiss() {
		// See comment in showAt
		AudioPlayer.getInstance().setPopupShowing(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Short-circuit order means getItem and the listener are reached only for an in-range
		// position with a listener set; an out-of-range tap or a missing listener leaves keepOpen
		// false, so the window closes.
		boolean keepOpen = (position >= 0 && position < getOrCreateAdapter().getCount() && clickListener != null && clickListener.onItemClicked(this, getItem(position)));
		// If the listener wants to keep the PopupWindow open, don't dismiss it, because that'd be lame
		if(!keepOpen) {dismiss();}
	}

	private class PopupItemAdapter extends ArrayAdapter<PopupItem> {
		public PopupItemAdapter(Context context) {
			// Resource id 0 is passed because getView inflates its own row layout and never uses
			// the ArrayAdapter's default one.
			super(context, 0);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			// For a position at or past the count, the method returns null.
			if(position < getCount()) {
				// A recycled row is reused as is; every field below is set on each call, so state
				// left by the previous item is overwritten.
				view = convertView;
				if(view == null) {
					view = ViewUtils.inflate(R.layout.popuplist_item, null, getContext());
				}
				PopupItem item = getItem(position);
				CheckBox icon = (CheckBox) view.findViewById(android.support.v4.R.id.icon);
				icon.setChecked(item.isChecked());
                // An iconResId of 0 or below hides the icon with GONE, so the label takes its
                // space.
                if(item.iconResId > 0) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setButtonDrawable(item.getIcon());
                    ViewUtils.setButtonTint(icon, ColorUtils.createColorStateList(ApplicationInstance.getRootInstance().getTintColor()));
                } else {
                    icon.setVisibility(View.GONE);
                }
				TextView label = (TextView) view.findViewById(R.id.label);
				label.setText(item.getLabel());
				// The label's selected state follows the item's checked state, like the check box
				// above.
				label.setSelected(item.isChecked());
				view.setEnabled(item.isEnabled());
			}

			return view;
		}
	}
}
