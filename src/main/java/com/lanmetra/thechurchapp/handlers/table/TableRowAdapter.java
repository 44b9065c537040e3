/*
 * Binds list rows for a table screen: getView inflates or reuses a row, bindRow fills the name and
 * alternative text, and bindRowContent picks a RowDisplayMode that decides which of thumbnail,
 * position badge, month/day date, background and indicator appear. Thumbnails load through
 * bindThumbnail and loadImage with the shared ImageRequests loader, which also clears images from
 * views that no longer show one. Protected hooks such as isModeEnabled, getAccentColor,
 * getBlockColor and usesBackground let subclasses change the choices without rewriting the
 * binding. Multi-select state lives in selectedFlags and actionMode, and clearSelection resets
 * both together.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.RowDisplayMode;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BackgroundHelper;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.DisplayUtils;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageRequests;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

public class TableRowAdapter<T> extends ArrayAdapter<T> {

	protected int layoutId;
	/**
	 * One flag per row for multi-select; countSelected and clearSelection read it directly and do
	 * not allocate it.
	 */
	protected boolean[] selectedFlags;
	public int selectedCount = 0;
	protected ActionMode actionMode = null;
	protected ImageRequests imageLoader = null;
	
	public TableRowAdapter(Context context, ImageRequests ilc, int layoutId, List<T> objects) {
		super(context, layoutId, objects);
		this.imageLoader = ilc;
		this.layoutId = layoutId;
	}

	/**
	 * When hidden, the loader's pending or finished request is cleared so a recycled row view does
	 * not keep showing the previous item's image.
	 */
	protected void bindThumbnail(int position, View rowView, ImageView thumbnail, ImageSet.ImageSpec spec, boolean visible) {
		String url = (spec != null && spec.url != null ? spec.url.toString() : null);
		if (visible) {
			loadImage(position, thumbnail, url);
			BackgroundHelper.setBackgroundVisibility(rowView, View.VISIBLE);
		} else {
			if (thumbnail != null) {
				imageLoader.clear(thumbnail);
			}
			BackgroundHelper.setBackgroundVisibility(rowView, View.GONE);
		}
	}
	
	/**
	 * Items that are not TableRow are left unbound, so the reused view keeps whatever it showed
	 * before.
	 */
	protected void bindRow(int position, View view, T item) {
		if (item instanceof TableRow) {
			TableRow row = (TableRow) item;
			if (row == null) {
				row = new TableRow();
			}
			
			// The row is stored as the view's tag so click or selection code can get the bound
			// item back from the view.
			view.setTag(row);
	
			ViewUtils.setText(view, R.id.row_name, row.getName(), isAlternate());
			ViewUtils.setText(view, R.id.row_alt, row.getAlternative(), true);
			
			bindRowContent(position, view, item);
		}
	}
	
	protected boolean isAlternate ()
	{
		return false;
	}
	
	protected boolean isModeEnabled(RowDisplayMode mode) {
		return true;
	}
	
	protected int getLoaderContainerId() {
		return R.id.logo_loader_container;
	}
	
	protected int getDimension(int resourceId) {
		// Resources.getDimension returns pixels as a float; the cast truncates, for example 56.7
		// becomes 56.
		return (int) getContext().getResources().getDimension(resourceId);
	}

	protected int getDimensionPixelSize(int resourceId) {
		return getDimension(resourceId);
	}
	
	protected int getThumbnailWidth() {
		return getDimension(R.dimen.table_row_thumbnail_width);
	}

	protected int getThumbnailHeight() {
		return getDimension(R.dimen.table_row_thumbnail_height);
	}
	
	protected float getShadowRatio() {
		return 0.7f;
	}
	
	protected boolean isShadowEnabled() {
		return true;
	}
	
	protected int getAccentColor() {
		return ColorUtils.toColorInt(ApplicationInstance.getThemePalette().blockAccent);
	}
	
	protected int getBlockColor() {
		return ColorUtils.toColorInt(ApplicationInstance.getThemePalette().block);
	}
	
	protected boolean usesBackground(RowDisplayMode mode) {
		return mode == RowDisplayMode.DEFAULT || mode == RowDisplayMode.IMAGE;
	}
	
	protected RowDisplayMode bindRowContent(int position, View view, T item) {
		boolean showThumbnail = false, showBackground = false;
		// Mode starts as NONE, is set to DEFAULT for any TableRow and then narrowed; if every
		// isModeEnabled check below returns false, the row stays DEFAULT.
		RowDisplayMode mode = RowDisplayMode.NONE;
		
		if (item instanceof TableRow) {
			TableRow row = (TableRow) item;
			
			mode = RowDisplayMode.DEFAULT;
	        
			ImageView thumbnail = ((ImageView) view.findViewById(R.id.row_thumbnail));
			// The thumbnail's layout width and height are scaled to display size so the row can
			// ask for the image spec closest to the pixels actually drawn.
			Point photoSize = new Point(thumbnail.getLayoutParams().width, thumbnail.getLayoutParams().height);
			Point displaySize = DisplayUtils.getInstance().scaleSize(photoSize);
			
			ImageSet.ImageSpec optimalImageSpec = row.getOptimalImageSpec(displaySize.x, displaySize.y, null);
			if (optimalImageSpec != null && optimalImageSpec.url != null) {
				mode = RowDisplayMode.IMAGE;
				showThumbnail = true;
			}
			else {
				// Priority is image, then position, then date, then none; for example a row with
				// no image URL, an empty position and a date set shows DATE when that mode is
				// enabled.
				if (!StringUtils2.isEmpty(row.getPosition()) && isModeEnabled(RowDisplayMode.POSITION)) {
					mode = RowDisplayMode.POSITION;
				} else if (row.getDate() != null && isModeEnabled(RowDisplayMode.DATE)) {
					mode = RowDisplayMode.DATE;
				} else if (isModeEnabled(RowDisplayMode.NONE)) {
					mode = RowDisplayMode.NONE;
				}
			}
	
			if (thumbnail != null) {
				// A recycled view can still be running an animation from its previous row, so it
				// is cancelled, reset and cleared before new content is bound.
				if (thumbnail.getAnimation() != null) {
					thumbnail.getAnimation().cancel();
					thumbnail.getAnimation().reset();
				}
				thumbnail.clearAnimation();
			}
	
			// Here showBackground only drives the thumbnail shadow, which appears only in IMAGE
			// mode; it is reassigned further down for the row background.
			showBackground = mode == RowDisplayMode.IMAGE;
			
			bindThumbnail(position, view, thumbnail, optimalImageSpec, showThumbnail);
			ViewUtils.setVisible(view.findViewById(R.id.row_thumbnail_shadow), showBackground);
			
			TextView position_view = (TextView) view.findViewById(R.id.row_position);
			if (position_view != null) {
				if (mode == RowDisplayMode.POSITION) {
					position_view.setText(row.getPosition());
					position_view.setVisibility(View.VISIBLE);
					// Positions longer than two characters on a phone use the smaller text size,
					// so "123" is shrunk while "12" keeps the normal size; tablets always use the
					// normal size.
					int size = row.getPosition().length() > 2 && !ScreenUtils.isTablet() ? R.dimen.table_row_indicator_position_text_size_small : R.dimen.table_row_indicator_position_text_size;
					
					position_view.setTextSize(ViewUtils.getScaledTextSize(getContext(), size));
				} else {
					position_view.setVisibility(View.GONE);
				}
			}
			
			String month = null;
			String day = null;
			if (mode == RowDisplayMode.DATE) {
				// MMM gives the month abbreviation in the default locale, upper-cased below, and d
				// gives the day without a leading zero, so 5 rather than 05.
				SimpleDateFormat date = new SimpleDateFormat();
				date.applyPattern("MMM");
				month = date.format(row.getDate());
				month = month.toUpperCase();
				date.applyPattern("d");
				day = date.format(row.getDate());
			} else {
				month = null;
				day = null;
			}
	
			// Passing null text for non-date modes lets ViewUtils clear the month and day views of
			// a recycled row.
			ViewUtils.setText(view, R.id.row_month, month, true);
			ViewUtils.setText(view, R.id.row_dayOfMonth, day, true);
	
			showBackground = mode == RowDisplayMode.DEFAULT || mode == RowDisplayMode.IMAGE;
			
			// Image colour is used only when the chosen spec carries its own colour; otherwise the
			// theme accent and block colours apply.
			boolean useImageColor = mode == RowDisplayMode.IMAGE && optimalImageSpec != null && optimalImageSpec.color != null;
	
			if (showBackground) {
				int accentColor = ContextCompat.getColor(TheChurchApp.getInstance(), R.color.average_color_accent);
				// With an image colour the fixed average_color_accent resource is used; without
				// one the overridable getAccentColor supplies the accent.
				accentColor = (!useImageColor ? getAccentColor() : accentColor);
				BackgroundHelper.applyBackground(imageLoader, view, getThumbnailWidth(), getThumbnailHeight(), accentColor, getShadowRatio(), isShadowEnabled());
			}
	
			BackgroundHelper.setBackgroundVisibility(view, showBackground ? View.VISIBLE : View.GONE);
	
			View loaderContainer = ((View) view.findViewById(getLoaderContainerId()));
			if (loaderContainer != null) {
				int color = 0;
				if (useImageColor) {
					color = ColorUtils.toColorInt(optimalImageSpec.color);
				} else {
					color = getBlockColor();
				}
	
				if (!usesBackground(mode)) {
					// A colour int of 0 is fully transparent, so modes without a background get an
					// invisible loader container.
					color = 0;
				}
				
				// CardView draws its own background, so its colour is set through
				// setCardBackgroundColor instead of setBackgroundColor.
				if (loaderContainer instanceof CardView)
				{
				    ((CardView)loaderContainer).setCardBackgroundColor(color);
				}
				else
				{
				    loaderContainer.setBackgroundColor(color);
				}
			}			

			View indicator = view.findViewById(R.id.row_indicator);
			ViewUtils.setVisible(indicator, mode != RowDisplayMode.NONE);
		}

		return mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A new view is inflated only when the list gives no recycled one.
			view = ViewUtils.inflate(layoutId, null, getContext());
		}
		try {
			T item = getItem(position);
			bindRow(position, view, item);
			
		} catch (Resources.NotFoundException ex) {
			// A missing resource while binding is logged and the possibly half-bound view is still
			// returned, so the list keeps working.
			Log.e("TableRowAdapter", ex.toString());
		}

		return view;
	}

	protected void loadImage(int position, ImageView imageView, String imageUrl) {
		// Glide request with centre crop and a 400 ms cross-fade into the given view.
		imageLoader.load(imageUrl).centerCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(400)).into(imageView);
	}

	public int countSelected() {
		int numSelected = 0;
		for (boolean b : selectedFlags) {
			if (b) {
				numSelected++;
			}
		}
		return numSelected;
	}

	public boolean isActionModeActive() {
		return actionMode != null;
	}

	public void clearSelection() {
		if (actionMode != null) {
			// actionMode is nulled before finish so anything run during finish sees
			// isActionModeActive as false and a re-entrant clearSelection does not finish it
			// again.
			ActionMode tempActionMode = actionMode;
			actionMode = null;
			tempActionMode.finish();
		}

		// The adapter is only refreshed when some flag was actually set, avoiding a needless
		// redraw.
		if (countSelected() > 0) {
			Arrays.fill(selectedFlags, false);
			notifyDataSetChanged();
		}
	}

	public void setItems(List<T> items) {
		// Replaces the whole contents; clear and addAll run before the single
		// notifyDataSetChanged.
		clear();
		addAll(items);
		notifyDataSetChanged();   
	}
	
}
