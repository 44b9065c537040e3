/*
 * Renders a detail screen for one app from the AppDetailInfo held by its handler. onCreateView
 * applies theme colors and finds the list. Later, onDataReady fills the title, artwork, start
 * button, description, alt lines and other fields, then reveals the content. When other fields
 * exist, they replace the description in a list that is sized to the full height of all its rows.
 * The start button launches MainActivity for the app's key.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.OtherFieldsAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.BetterImageView;

public class AppDetailFragment extends HandlerFragment {
	
	/**
	 * Set only by the handler constructor; every setup method called from onDataReady reads the
	 * app data through it.
	 */
	private AppDetailHandler appDetailHandler = null;
	
	protected ListView listView;
	private ApplicationInstance instance = ApplicationInstance.getCurrentInstance();

	public AppDetailFragment() {
		
	}
	
	/*
	 * Constructor
	 */
	@SuppressLint("ValidFragment")
	public AppDetailFragment(AppDetailHandler handler) {
		super(handler);
		this.appDetailHandler = handler;
	}

	/*
	 * Fragment methods
	 */
	
	// Creates the fragment's view hierarchy
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// The root takes the palette's primary color, and the other-fields card takes its block
		// color.
		this.setRootBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().primary));
		
		// Kept for setListAdapter and getListView; before onCreateView runs it is null, and
		// setListAdapter then does nothing.
		listView = (ListView) view.findViewById(android.R.id.list);
		CardView other = (CardView) view.findViewById(R.id.otherfields_cardview);
		other.setCardBackgroundColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().block));
		
		return view;
	}
	
	/*
	 * Content layout methods
	 */
	
	@Override
	public int getContentLayout() {
		return R.layout.app_detail;
	}
	
	/*
	 * Populating properties into content sections 
	 */
	
	@Override
	public void onDataReady() {		
		// Order matters: setupOtherFields runs after setupDescription because it may hide the
		// description, and showContent comes last, once every section is filled.
		setupTitle();
		hideShadowsIfPreRendered();
		setupArtwork();
		initStartButton();
		setupDescription();
		setupTime();
		setupOtherFields();
		
		showContent(); 
	}
	
	// Sizes the list to the full height of its items
	private void adjustListViewHeight(ListView list) {
	    ListAdapter listAdapter = list.getAdapter();
	    if (listAdapter != null) {

	        int listHeight = 0;
	        // Each row is measured at no more than the list's current measured width and with
	        // unlimited height, so the result depends on the list having been measured already.
	        int desiredWidth = View.MeasureSpec.makeMeasureSpec(list.getMeasuredWidth(), View.MeasureSpec.AT_MOST);
	        for (int i = 0; i < listAdapter.getCount(); i++) {
	            View listItem = listAdapter.getView(i, null, list);
	            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	            listHeight += listItem.getMeasuredHeight();
	        }

	        ViewGroup.LayoutParams params = list.getLayoutParams();
	        // The total is the row heights, plus one divider between each pair of rows, plus 3
	        // pixels; for example, three rows of 40 with a divider of 1 give 120 + 2 + 3 = 125.
	        params.height = listHeight + (list.getDividerHeight() * (listAdapter.getCount() - 1)) + 2 + 1;
	        list.setLayoutParams(params);
	        list.requestLayout();			
	    }
	}
	
	private void setupOtherFields() {
		// With no other fields, the list is hidden and the description stays; with any, the
		// description is hidden and the list takes its place.
		if (appDetailHandler.app.otherFields == null || appDetailHandler.app.otherFields.size() == 0) {
			hideListView();
			return;
		}
		hideDescription();
		
		this.setListAdapter(new OtherFieldsAdapter(getActivity(), appDetailHandler.app.otherFields));
		adjustListViewHeight(this.getListView());
	}

	private void setupTime() {
		TextView altParagraph1 = (TextView) findViewInContent(R.id.app_detail_alt1);
		TextView altParagraph2 = (TextView) findViewInContent(R.id.app_detail_alt2);
		
		altParagraph1.setTextColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().secondaryAccent));
		altParagraph2.setTextColor(ColorUtils.parseColor(ApplicationInstance.getThemePalette().secondaryAccent));
		
		// A single line goes into the second view and the first is blanked; two or more lines show
		// only the first two; an empty list leaves both views unchanged.
		if (appDetailHandler.app.altLines.size() == 1) {
			altParagraph1.setText("");
			altParagraph2.setText(appDetailHandler.app.altLines.get(0));
		} else if (appDetailHandler.app.altLines.size() >= 2) {
			altParagraph1.setText(appDetailHandler.app.altLines.get(0));
			altParagraph2.setText(appDetailHandler.app.altLines.get(1));
		}
	}
	
	private void setupDescription() {
		TextView description = (TextView) findViewInContent(R.id.app_detail_description);
		description.setText(appDetailHandler.app.description);
		ViewUtils.setTextColor(description, ApplicationInstance.getThemePalette().secondaryAccent);
	}
	
	private void openApp() {
		// Flag 0 launches without clearing the task, unlike the open-app path in AppHandler.
		MainActivity.launch(appDetailHandler.app.appKey, this.getActivity(), 0);
	}
	
	private void initStartButton() {
		Button button = (Button) findViewInContent(R.id.app_detail_start);
		
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openApp();
			}
		});
	}
	
	private void setupArtwork() {
		BetterImageView image = (BetterImageView) findViewInContent(R.id.app_detail_artwork);
		image.setCornerRadius(15.0);
		ImageLoader.loadImage(image, appDetailHandler.app.artwork, true, true);
	}
	
	private void hideShadowsIfPreRendered() {
		
		Log.d("AppDetailFragment", "App Detail Icon Pre-rendered: " + Boolean.toString(appDetailHandler.iconPreRendered));
		
		// The shadow and shine overlays are removed only when the handler marks the icon as
		// pre-rendered; otherwise they keep their layout visibility.
		if (appDetailHandler.iconPreRendered) {
			ImageView shadow = (ImageView) findViewInContent(R.id.app_detail_artwork_shadow);
			ImageView shine = (ImageView) findViewInContent(R.id.app_detail_artwork_shine);
			
			shadow.setVisibility(View.GONE);
			shine.setVisibility(View.GONE);
		}
	}
	
	private void setupTitle() {
		TextView titleView = (TextView) findViewInContent(R.id.app_detail_title);
		titleView.setText(appDetailHandler.app.title);
		ViewUtils.setTextColor(titleView, ApplicationInstance.getThemePalette().primaryAccent);
	}
	
	/*
	 * Convenience methods
	 */
	
	private void hideListView() {
		this.getListView().setVisibility(View.GONE);
	}
	
	private void hideDescription() {
		TextView tv = (TextView) findViewInContent(R.id.app_detail_description);
		tv.setVisibility(View.GONE);
	}
	
	@Override
	protected void applyTheme(DisplayOptions options) {
		// The passed options are ignored; theming always comes from the theming instance's display
		// options.
		super.applyTheme(ApplicationInstance.getInstanceForTheming().displayOptions);
	}

	public void setListAdapter(ListAdapter adapter) {
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	public ListView getListView() {
		return listView;
	}
}
