/*
 * Fragment that lists the handler's SettingsRow items. Inside SettingsActivity it uses a
 * coordinator root with a collapsing toolbar, puts the icon header into the toolbar, and shows the
 * title only while the app bar is fully collapsed. Elsewhere the icon header becomes a list header
 * view. onDataReady runs title, header, dividers, adapter and content in that order. Clicks are
 * shifted past header views, and the row then navigates or toggles its switch; onPause asks the
 * handler to upload changed settings.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ThemeUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.widgets.SideMenuHeaderView;

public class SettingsFragment extends ListHandlerFragment {
    /**
     * Set only in setupAdapter, and only when there are table rows; onItemClick uses it for switch
     * rows.
     */
    private SettingsListAdapter listAdapter;
    /**
     * Left null by the no-argument constructor; onPause checks for null before use.
     */
    private SettingsHandler settingsHandler = null;
    /**
     * Added to the app bar only when the toolbar header is first built.
     */
    private AppBarOffsetListener offsetListener = new AppBarOffsetListener();

    /**
     * Public no-argument constructor, which Android uses to recreate fragments; it sets no
     * handler.
     */
    public SettingsFragment() {
    }

    @SuppressLint("ValidFragment")
    public SettingsFragment(NavigationHandler handler) {
        super(handler);
        // The handler must be a SettingsHandler or this cast throws ClassCastException.
        settingsHandler = (SettingsHandler) handler;
    }

    private void setupCollapsingToolbar() {
        // Needs rootView, so it runs only after super.onCreateView has inflated it.
        ViewGroup viewGroup = (ViewGroup) rootView.findViewById(R.id.collapsing_toolbar);
        ViewUtils.setFitsSystemWindows(viewGroup, true);
        ThemeUtil.applyThemeToActivity(getActivity(), rootView);

        Toolbar toolbar = (Toolbar) viewGroup.findViewById(R.id.toolbar);
        if (toolbar != null) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            appCompatActivity.setSupportActionBar(toolbar);
            // The toolbar must be the support action bar before the up arrow can be turned on.
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getActivity() instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) getActivity();

            if (activity.getAppMenu() != null) {
                activity.getAppMenu().refresh();
            }
        }

        // Push the toolbar views below the status bar
        for (int paddedId : new int[] { R.id.toolbar, R.id.toolbar_content }) {
            View view = viewGroup.findViewById(paddedId);
            if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // The collapsing toolbar fits system windows, so its toolbar views are pushed down
                // by exactly the status bar height.
                marginParams.topMargin = ViewUtils.getStatusBarHeight();
                view.setLayoutParams(marginParams);
            }
        }
    }

    private boolean isSettingsActivity() {
        return getActivity() instanceof SettingsActivity;
    }

    private void updateHeader() {
        if (handler != null && handler.header != null) {

            // Only ICON headers are handled; other header styles add nothing here.
            switch (handler.getHeaderStyle()) {
                case ICON:
                    if (isSettingsActivity()) {
                        AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.app_bar);
                        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) appBarLayout.findViewById(R.id.collapsing_toolbar);
                        ViewGroup toolbarContent = (ViewGroup) collapsingToolbarLayout.findViewById(R.id.toolbar_content);

                        // The header is built only when the toolbar content is empty, so a repeat
                        // call only asks the offset listener to refresh its range and title.
                        if (toolbarContent.getChildCount() <= 0) {
                            final SideMenuHeaderView header = createIconHeader();
                            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                            toolbarContent.addView(header, new ViewGroup.LayoutParams(-1, -2));

                            ViewUtils.setFitsSystemWindows(collapsingToolbarLayout, true);
                            // Nested scrolling on the list lets its scrolls collapse and expand
                            // the app bar.
                            ViewCompat.setNestedScrollingEnabled(findViewInContent(android.R.id.list), true);

                            // A scrim color of 0 means none, so the content scrim is removed.
                            if (header.getScrimColor() != 0) {
                                collapsingToolbarLayout.setContentScrimColor(header.getScrimColor());
                            } else {
                                collapsingToolbarLayout.setContentScrim(null);
                            }

                            ThemeUtil.applyBackgroundColor(getActivity(), rootView, header.getBackgroundColor());

                            appBarLayout.addOnOffsetChangedListener(offsetListener);
                        } else {
                            offsetListener.needsUpdate = true;
                        }
                    } else if (getListView() != null && getListView().getHeaderViewsCount() <= 0) {
                        getListView().addHeaderView(createIconHeader(), null, false);
                    }
                    break;
            }
        }
    }

    private SideMenuHeaderView createIconHeader() {
        // The header draws into the collapsing background in SettingsActivity and into the header
        // content elsewhere.
        return new SideMenuHeaderView.Builder(getActivity())
                .setTargetViewId(isSettingsActivity() ? R.id.collapsing_background : R.id.header_content)
                .setHeader(handler.header)
                .setLayoutResId(R.layout.settings_icon_header)
                .build();
    }

    @Override
    public int getContentLayout() {
        return R.layout.settings;
    }

    @Override
    public int getRowLayoutResId() {
        return R.layout.settings_row;
    }

    @Override
    public void onDataReady() {
        if (handler != null) {
            // An ICON header sets the title itself, through the offset listener in
            // SettingsActivity.
            if (handler.getHeaderStyle() != Header.HeaderStyle.ICON) {
                setActivityTitle(handler.getTitle());
            }

            // The header is added before setupAdapter sets the adapter, which older ListView
            // versions require for header views.
            updateHeader();
            saveScrollPosition();
            setupAdapter();
            showContent();
        }
    }

    // Hides the list dividers when a master setting row is present
    protected void saveScrollPosition() {
        if (settingsHandler.tableRows != null) {
            for (SettingsRow row : settingsHandler.tableRows) {
                if (row.setting != null && row.setting.featureType == Setting.FeatureType.MASTER) {
                    getListView().setDivider(null);
                    getListView().setDividerHeight(0);
                    break;
                }
            }
        }
    }

    @Override
    protected int adjustPosition(int position) {
        // With one header view, clicked index 3 maps to table row 2.
        return position - getListView().getHeaderViewsCount();
    }

    protected void setupAdapter() {
        if (settingsHandler.tableRows != null) {
            listAdapter = new SettingsListAdapter<>(getActivity(), getRowLayoutResId(), settingsHandler);
            setAdapter(listAdapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (isSettingsActivity()) {
            setupCollapsingToolbar();
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long rowId) {
        int recyclerIndex = adjustPosition(index);
        // The adjusted index is used straight into tableRows, so rows and adapter items must match
        // one to one.
        SettingsRow row = ((SettingsHandler) handler).tableRows.get(recyclerIndex);
        FragmentActivity activity = getActivity();

        switch (row.style) {
            case NAVIGATION:
                // Only navigation rows whose handler is a NavigationHandler respond.
                if (row.getHandler() instanceof NavigationHandler) {
                    ((NavigationHandler) row.getHandler()).navigate(activity);
                }
                break;

            case SWITCH:
                if (row.setting instanceof BooleanSetting) {
                    // Passes the opposite of the current value: a setting that is true is switched
                    // to false.
                    listAdapter.setSwitchChecked(view, !((BooleanSetting) row.setting).getBooleanValue());
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (settingsHandler != null) {
            // Every pause sends the settings if they changed since the last snapshot.
            settingsHandler.uploadSettings();
        }
    }

    @Override
    public int getRootLayout() {
        // SettingsActivity needs the coordinator layout that holds the collapsing app bar.
        return isSettingsActivity() ? R.layout.activity_coordinator_layout : super.getRootLayout();
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.plain_background;
    }

    @Override
    protected ViewGroup.LayoutParams createContentLayoutParams() {
        ViewGroup.LayoutParams params;

        if (isSettingsActivity()) {
            // Fills the parent both ways; ScrollingViewBehavior places the list below the
            // AppBarLayout and scrolls it with it.
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(-1, -1);
            layoutParams.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            params = layoutParams;
        } else {
            params = super.createContentLayoutParams();
        }

        return params;
    }

    // Shows the title only while the app bar is fully collapsed
    private class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
        /**
         * Last collapsed state for which the title was set.
         */
        boolean collapsed        = false;
        /**
         * Starts true so the first offset event sets the title and reads the scroll range.
         */
        boolean needsUpdate      = true;
        /**
         * -1 means the app bar's total scroll range has not been read yet.
         */
        int     scrollRange      = -1;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            if (scrollRange == -1 || needsUpdate) {
                scrollRange = appBarLayout.getTotalScrollRange();
            }

            // The offset runs from 0 down to -scrollRange: with a range of 300, an offset of -300
            // gives 0 and counts as collapsed.
            boolean isCollapsed = (scrollRange + offset == 0);

            // The title changes only when the state flips or a refresh was asked for; it is the
            // handler title when collapsed and empty when expanded.
            if (collapsed != isCollapsed || needsUpdate) {
                String newTitle = isCollapsed ? handler.getTitle() : "";
                setActivityTitle(newTitle);
                collapsed = isCollapsed;
                if (needsUpdate) {
                    needsUpdate = false;
                }
            }
        }
    }
}
