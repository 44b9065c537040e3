package com.lanmetra.thechurchapp.handlers.table;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.dataObjects.HeaderItem;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.BackgroundHelper;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ScreenUtils;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageLoader;
import com.lanmetra.widgets.DotIndicator;
import com.lanmetra.widgets.dotViewPager.InfinitePagerAdapter;
import com.lanmetra.widgets.dotViewPager.ViewListPagerAdapter;

import java.net.URL;
import java.util.ArrayList;

public class TableFragment extends ListHandlerFragment
{
	
	protected static double bannerRatio = 0.353125;
	protected static double featuredRatio = 0.5625;
	
	protected long			lastClickTime	= 0L;
	
	protected ViewGroup container;
	
	public TableFragment()
	{
		super();
	}

	@SuppressLint("ValidFragment")
	public TableFragment(NavigationHandler handler)
	{
		super(handler);
	}
	
	@Override
	public int getBackgroundColorResId()
	{
		return R.color.plain_background;
	}
	
	@Override
	public int getContentLayout()
	{
		return R.layout.table_plain;
	}
	
	@Override
	public int getRowLayoutResId()
	{
		return R.layout.table_row_plain;
	}
	
	public boolean isClickAllowed(View v)
	{
		if (v.getTag() == null) return false;
		
		// Clicks are debounced to one per 1500 ms. If the last accepted click was at 10000, the
		// next is accepted from 11501. Rejected clicks do not move the window. Views without a tag
		// are never allowed.
		if (System.currentTimeMillis() > lastClickTime + 1500)
		{
			lastClickTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}
	
	public String getBlockAccentColor()
	{
		return ApplicationInstance.getThemePalette().blockAccent;
	}

	@Override
	public void onDataReady()
	{
		// Order matters: the header goes in before the adapter, since older ListView versions
		// reject addHeaderView after setAdapter, and the scroll position is restored only once
		// rows exist.
		if (handler != null)
		{
			TableHandler tableHandler = (TableHandler) handler;
			applyBackground();
			setActivityTitle(tableHandler.getHeaderTitle());
			addHeaderForStyle();
			setupRowAdapter();

			restoreScrollPosition();
			showContent();
		}
	}
	
	/**
	 * Adds at most one header, so repeated onDataReady calls do not stack headers. It is added as
	 * non-selectable, and adjustPosition subtracts it from clicked positions.
	 */
	protected void addHeaderForStyle()
	{
		// Add headers to ListView if header hasn't previously been added.
		if (getListView() != null && getListView().getHeaderViewsCount() <= 0 && handler != null)
		{
			View header;
			switch(handler.getHeaderStyle())
			{
				case BANNER:
				{
					header = this.createBannerHeader();
					break;
				}
				case FEATURED:
				{
					header = this.createFeaturedHeader();
					break;
				}
				default:
				{
					header = this.createDefaultHeader();
					break;
				}
			}
			
			if (header != null)
			{
				getListView().addHeaderView(header, null, false);
			}
		}
	}	

	public String saveScrollPosition()
	{
		return ApplicationInstance.getThemePalette().block;
	}
	
	@Override
	protected int adjustPosition(int position)
	{
		// accounts for the previously added headers
		return position - getListView().getHeaderViewsCount();
	}

	protected void setupRowAdapter()
	{
		TableHandler tableHandler = (TableHandler) handler;
		
		if (tableHandler.tableRows != null)
		{
			TableRowAdapter adapter = new TableRowAdapter(this.getActivity(), ImageLoader.with(this), this.getRowLayoutResId(), tableHandler.tableRows);
			setAdapter(adapter);
		}
	}	
	
	protected int getScreenWidth()
	{
		return ScreenUtils.getDisplayMetrics().widthPixels;
	}
	
	protected int getFeaturedWidth()
	{
		int margin = getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin);
		// The page width leaves the pager margin on both sides. A 1080 px screen with a 32 px
		// margin gives 1016.
		return this.getScreenWidth() - (margin * 2);
	}
	protected View createBannerHeader()
	{
		TableHandler tableHandler = (TableHandler) handler;
		URL url = tableHandler.getBannerUrl();
		// With no banner URL there is no header, and addHeaderForStyle adds nothing.
		if (url == null)
		{
			return null;
		}
		
		View v = ViewUtils.inflate(R.layout.table_header, container, getActivity());
		int width = this.getFeaturedWidth();
		// Height follows the banner ratio. A width of 640 gives 640 * 0.353125 = 226.
		int height = (int) (width * bannerRatio);
		
		this.applyHeaderBackground(v);
		BackgroundHelper.setBackground(ImageLoader.with(this), v, width, height, ColorUtils.parseColor(this.getBlockAccentColor()));
		
		ImageView imageView = (ImageView) v.findViewById(R.id.table_banner);
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = width;
		params.height = height;
		imageView.setLayoutParams(params);
		
		ImageLoader.with(this)
		.b(url.toString())
		.c()
		.b(com.b.a.c.d.c.b_2.a(400))
		.a(imageView);
		return v;
	}

	private ViewPager featuredPager;
	private int featuredIndex;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// This key must match the one written in onSaveInstanceState.
			featuredIndex = savedInstanceState.getInt("featuredIndex");
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void applyHeaderBackground(View header)
	{
		if (header != null)
		{
			View background = header.findViewById(R.id.table_header_background);
			if (background != null)
			{
				background.setBackgroundColor(ColorUtils.parseColor(this.saveScrollPosition()));
			}
		}
	}
	
	private void configurePageTransformer() {
		featuredPager.setPageTransformer(false, new ViewPager.PageTransformer() {
			
			// Evaluated once, when the transformer is created.
			boolean landscape = ScreenUtils.isTablet() && ScreenUtils.getDisplayMetrics().widthPixels > ScreenUtils.getDisplayMetrics().heightPixels;
			// Returns 1 at offset 0 and falls to 0 at offset -1 or 1. Offset 0.1 with exponent 10
			// gives 0.9^10 ≈ 0.35, so text fades quickly as a page moves.
			public float curve(float offset, int exponent) {
				
				if (offset <= 0)
				{
					return (float) Math.pow(1 + offset, exponent);
				}
				return (float) Math.pow(1 - offset, exponent);
			}
			
			@Override
			public void transformPage(View view, float offset)
			{
				final int width = view.getWidth();
				
				// Find the margin between pages
				float margin = TableFragment.this.getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin);
				
				// Convert margin value to offset [value, 0 - 1]
				margin /= width;
				
				// Tweak offset by margin width
				offset -= margin;
				
				View title = view.findViewById(android.support.v4.R.id.title);
				View subtitle = view.findViewById(R.id.subtitle);
				ImageView imageView = (ImageView) view.findViewById(R.id.featured_image);
				// Pages fully off-screen on either side get transparent text.
				if(offset <= -1) {
					title.setAlpha(0f);
					subtitle.setAlpha(0f);
				} else if( offset <= 1 ) {
					// Move text and image at different speeds to create a parallax effect
					title.setTranslationX((offset / 2) * (title.getWidth() + width));
					subtitle.setTranslationX((offset / 3) * (title.getWidth() + width));
					if(!landscape) {
						// The image moves against the text at half the offset, except on landscape
						// tablets, where it stays put.
						imageView.setTranslationX((title.getWidth() + width) * ((offset / 2) * -1));
					} else {
						imageView.setTranslationX(0);
					}
					
					title.setAlpha(curve(offset, 10));
					subtitle.setAlpha(curve(offset, 14));
				}
				else {// (1,)
					title.setAlpha(0f);
					subtitle.setAlpha(0f);
					// This page is way off-screen to the right.
				}
			}
		});
	}


	private ArrayList<View> featuredViews;
	
	private void buildFeaturedViews() {
		// The list is reused and cleared, so rebuilding does not duplicate pages.
		if(featuredViews == null) {
			featuredViews = new ArrayList<View>();
		} else {
			featuredViews.clear();
		}
		
		TableHandler tableHandler = (TableHandler) this.handler;
		for (int x = 0; x < tableHandler.header.items.size(); x++)
		{
			final HeaderItem headerItem = tableHandler.getHeaderItem(x);
			
			if (headerItem != null)
			{
				final View v = getActivity().getLayoutInflater().inflate(R.layout.featured_item, null);
				
				v.setBackgroundColor(ColorUtils.parseColor(this.saveScrollPosition()));
				
				int width = this.getFeaturedWidth();
				int height = (int) (this.getFeaturedWidth() * featuredRatio);
				BackgroundHelper.setBackground(ImageLoader.with(this), v, width, height, ColorUtils.parseColor(this.getBlockAccentColor()), 0.55f);
				
				final Context context = getActivity();
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NavigationHandler handler = headerItem.getNavigationHandler();
						if (handler != null)
						{
							handler.navigate(context);
						}
					}
				});
				
				// setLetterSpacing only exists from API 21.
				if (Build.VERSION.SDK_INT >= 21)
				{
					TextView textView = (TextView) v.findViewById(R.id.subtitle);
					textView.setLetterSpacing(0.05f);
				}
				
				ViewUtils.setText(v, android.support.v4.R.id.title, headerItem.getName(), true);
				ViewUtils.setText(v, R.id.subtitle, headerItem.subtitle, true);

				// With neither name nor subtitle, the no-title gradient replaces both text
				// gradients.
				if (!StringUtils2.isNotEmpty(headerItem.getName()) && !StringUtils2.isNotEmpty(headerItem.subtitle)) {
					v.findViewById(R.id.gradient_top).setVisibility(View.GONE);
					v.findViewById(R.id.gradient_bottom_title).setVisibility(View.GONE);
					v.findViewById(R.id.gradient_bottom_no_title).setVisibility(View.VISIBLE);
				}
				
				URL url = headerItem.getImageUrl(this.getFeaturedWidth());
				if (url != null)
				{
					ImageView imageView = (ImageView) v.findViewById(R.id.featured_image);
					ImageLoader.with(this)
					.b(url.toString())
					.c()
					.b(com.b.a.c.d.c.b_2.a(400))
					.a(imageView);
				}

				featuredViews.add(x, v);
			}
		}
	}
	
	protected View createFeaturedHeader()
	{
		View v = ViewUtils.inflate(R.layout.featured_view, container, getActivity());
		featuredPager = (ViewPager) v.findViewById(R.id.featured_pager);
		featuredPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Stops the enclosing list from taking horizontal swipes. Returning false still
				// lets the pager handle the event.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		featuredPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
				// do nothing
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				// Repeated on every scroll step so the parent keeps out while a swipe is in
				// progress.
				featuredPager.getParent().requestDisallowInterceptTouchEvent(true);
			}
			
			@Override
			public void onPageSelected(int position)
			{
				// do nothing
			}
		});

		ViewGroup.LayoutParams params = featuredPager.getLayoutParams();
		// The pager spans the full screen, but padding equal to the margin leaves each page
		// featuredWidth wide. Turning off clip-to-padding lets neighbouring pages show at the
		// edges.
		params.width = this.getScreenWidth();
		// At 1016 px wide, height is 1016 * 0.5625 = 571.
		params.height = (int) (this.getFeaturedWidth() * featuredRatio);
		
		int padding = getResources().getDimensionPixelOffset(R.dimen.featured_viewpager_margin);
		featuredPager.setClipToPadding(false);
		featuredPager.setPadding(padding, 0, padding, 0);
		
		featuredPager.setPageMargin(0);

		// Create virtual list of views to feed to the pager
		ViewListPagerAdapter adapter = new ViewListPagerAdapter();
		buildFeaturedViews();
			
		for(int x = 0; x < featuredViews.size(); x++) {
			adapter.addPage(featuredViews.get(x), x);
		}
		configurePageTransformer();
		
		// Three pages or fewer use the plain adapter. Four or more are wrapped so paging wraps
		// around.
		if (adapter.getCount() < 4) {
			featuredPager.setAdapter(adapter);
		} else {
			featuredPager.setAdapter(new InfinitePagerAdapter(adapter));
		}
		DotIndicator indicator = (DotIndicator) v.findViewById(R.id.indicator);
		// Dots appear only when there is more than one page. INVISIBLE keeps the layout space.
		if(featuredPager.getAdapter().getCount() > 1) {
			indicator.setViewPager(featuredPager);
		} else {
			indicator.setVisibility(View.INVISIBLE);
		}
		
		// featuredIndex comes from the saved bundle in onCreateView, so the pager reopens on the
		// page shown before.
		if(featuredIndex != 0) {
			featuredPager.setCurrentItem(featuredIndex);
		}
		
		return v;
	}
	
	protected View createDefaultHeader()
	{
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		if (featuredPager != null)
		{
			outState.putInt("featuredIndex", featuredPager.getCurrentItem());
		}
		
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id)
	{
		// List positions count header rows. With one header, list position 1 maps to tableRows
		// index 0.
		int adjustedPosition = adjustPosition(position);
		TableHandler tableHandler = (TableHandler) this.handler;
		NavigationHandler.navigate(tableHandler.tableRows.get(adjustedPosition), this.getActivity());	
	}
}
