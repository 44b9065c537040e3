/*
 * Base fragment that shows a screen as three stacked pages of a ViewAnimator: loading (0), content
 * (1) and error (2). onCreateView builds the pages, restores the page held in displayedChild and
 * redraws the last load failure, so a retained instance whose views are rebuilt comes back on the
 * same page. showPage switches pages, fading the loading page out before leaving it, and showError
 * fills the error page, whose retry button resets the NavigationHandler and calls loadData. The
 * lifecycle methods keep the options menu current, record the handler with the auth manager,
 * reload an authorized handler left on the error page and call onDataReady when data is already
 * present.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.StringCallback;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler.LoadFailure;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.cast.CastManager;

public class HandlerFragment extends Fragment {
    /**
     * Fade-out played on the loading page; its end listener does the actual page switch.
     */
    private AlphaAnimation fadeAnimation = null;
    protected NavigationHandler handler = null;
    protected ViewAnimator animator = null;
    protected ViewGroup rootView = null;
    protected View contentView = null;
    protected ViewGroup loadingView = null;
    /**
     * Page 2; a RelativeLayout whose children are replaced on every renderErrorState call.
     */
    protected ViewGroup errorContainer = null;
    /**
     * Kept so onCreateView can redraw the error page after the view hierarchy is recreated.
     */
    private LoadFailure lastLoadFailure = null;
    /**
     * Page the animator should show, 0 loading, 1 content, 2 error; it starts on content and
     * outlives view recreation.
     */
    protected int displayedChild = 1;
    /**
     * Read in onCreateOptionsMenu; subclasses clear it to leave the cast button out.
     */
    protected boolean castEnabled = true;

    public HandlerFragment() {
        // Retained so handler, displayedChild and lastLoadFailure outlive activity recreation;
        // this form leaves handler null.
        setRetainInstance(true);
        Log.d("HandlerFragment", "WARNING: Using empty fragment constructor.");
    }

    public HandlerFragment(final NavigationHandler handler) {
        setRetainInstance(true);
        this.handler = handler;
    }

    public int getContentLayout() {
        return R.layout.activity_layout;
    }

    public void setRootBackgroundResource(final int id) {
        // Does nothing before onCreateView has built rootView.
        if (rootView != null) {
            rootView.setBackgroundResource(id);
        }
    }

    /**
     * Hook for subclasses to handle the result of a permission request.
     */
    public void onPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

    }

    /**
     * For subclasses to do something when the fragment transaction is occuring
     *
     * @param ft the fragment transaction
     */
    public void onFragmentTransaction(FragmentTransaction ft) {
    }

    /**
     * Tints the loading spinner only when options, a loading view and a theme palette are all
     * present. The tint is the brandable elements' accent color, except that for a brand palette
     * whose primary color is similar to the theme's primary background, the brandable primary is
     * used instead.
     */
    protected void applyTheme(final DisplayOptions displayOptions) {
        if (displayOptions != null && loadingView != null && displayOptions.getPalette("theme") != null) {
            String backgroundPrimary = displayOptions.getPalette("theme").primary;
            int backgroundPrimaryColor = ColorUtils.parseColor(backgroundPrimary);

            ColorPalette brandedElementPalette = displayOptions.getPalette("brandableElements");
            String primary = brandedElementPalette.primaryAccent;
            if (displayOptions.isBrandPalette(brandedElementPalette)) {
                String brandableElementPrimary = brandedElementPalette.primary;
                if (ColorUtils.areSimilar(ColorUtils.parseColor(brandableElementPrimary), backgroundPrimaryColor)) {
                    primary = brandableElementPrimary;
                }
            }
            View spinner = loadingView.findViewById(R.id.loading_spinner);
            ViewUtils.tint(spinner, primary);
        }
    }

    /**
     * Draws the error page first and then moves to it, so the page is filled in before it is
     * shown.
     */
    public void showError(final LoadFailure loadFailure) {
        renderErrorState(loadFailure);
        showPage(2);
    }

    /**
     * Hook for subclasses; refreshes the options menu.
     */
    public void onUserVisibilityChanged(boolean visibleToUser) {
        invalidateOptionsMenu();
    }


    public void setRootBackgroundColor(final int color) {
        if (rootView != null) {
            rootView.setBackgroundColor(color);
        }
    }

    protected void setActivityTitle(final String title) {
        if (title != null) {
            // Only activities that implement StringCallback receive the title; a null title is
            // ignored.
            if (getActivity() instanceof StringCallback) {
                // In a MainActivity the title is only set for the theming
                // instance when the bottom bar isn't showing
                boolean hideTitle = getActivity() instanceof MainActivity && (ApplicationInstance.getCurrentInstance() != ApplicationInstance.getInstanceForTheming() || ApplicationInstance
                        .getCurrentInstance().displayOptions.showBottomBar);
                if (!hideTitle) {
                    ((StringCallback) getActivity()).onResult(title);
                }
            }
        }
    }

    /**
     * Replaces the error page's content with the layout for this failure and returns false when
     * the view is not built yet; the failure is recorded either way so onCreateView can draw it
     * later. The default texts apply to every failure except AUTH_FAILED, and only when the layout
     * is the stock error layout, so subclasses that return another layout fill it in themselves.
     */
    protected boolean renderErrorState(final LoadFailure loadFailure) {
        lastLoadFailure = loadFailure;
        boolean ret = false;
        if (errorContainer != null) {
            errorContainer.removeAllViews();

            int errorLayout = getErrorLayout(loadFailure);
            ViewUtils.inflate(errorLayout, errorContainer, TheChurchApp.getInstance());

            // see if we have updated the error state
            if (errorLayout == R.layout.error) {
                int errorTitle = R.string.error_default_title;
                int errorText = R.string.error_default_text;

                switch (loadFailure) {
                    case AUTH_FAILED:
                        errorTitle = R.string.error_auth_title;
                        errorText = R.string.error_auth_text;
                        break;

                    default:
                        break;
                }

                // Retry resets the handler's auth-login flag and data state to their starting
                // values and then calls loadData again.
                ErrorFragment.populateErrorView(errorContainer, 0, errorTitle, errorText, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (handler != null) {
                            handler.hasAttemptedAuthLogin = false;
                            handler.dataState = ActionHandler.DataState.NOT_LOADED;
                            handler.loadData();
                        }
                    }
                });
            }
            ret = true;
        }
        return ret;
    }

    protected int getErrorLayout(final LoadFailure loadFailure) {
        return R.layout.error;
    }

    public void onDataReady() {
        // hook for subclasses
    }

    /**
     * Records the page first so the fade listener and getCurrentPage see it even when the animator
     * does not exist yet. Example: loading to content starts the 300 ms fade on the loading view
     * and switches to page 1 when it ends; content to error switches at once.
     */
    protected void showPage(final int page) {
        displayedChild = page;
        if (animator != null) {
            // when leaving the loading page, the animator switches
            // children once the fade animation ends
            if (animator.getDisplayedChild() == 0 && page != 0) {
                animator.getCurrentView().startAnimation(fadeAnimation);
            } else {
                animator.setDisplayedChild(page);
            }
        }
    }

    /**
     * The display options of the current app instance.
     */
    protected DisplayOptions getDisplayOptions() {
        return ApplicationInstance.getCurrentInstance().getDisplayOptions();
    }

    /**
     * Returns null before onCreateView has built the content page.
     */
    public View findViewInContent(final int id) {
        return contentView != null ? contentView.findViewById(id) : null;
    }

    public void showContent() {
        showPage(1);
    }

    public void showLoading() {
        applyTheme((DisplayOptions) null);
        showPage(0);
    }

    public int getPriority() {
        return 7;
    }

    public boolean handleBackKey() {
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (castEnabled) {
            CastManager.addCastButton(menu, getActivity());
        }
        if (isMenuEnabled()) {
            // Overflow items are added only when the activity has no associated instance.
            AppUtil.addKebabMenuItems(menu, getActivity());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Every page is created fresh on each call; the new animator becomes the last child of the
        // root layout.
        rootView = (ViewGroup) inflater.inflate(getRootLayout(), container, false);
        animator = new ViewAnimator(getActivity());
        contentView = inflater.inflate(getContentLayout(), null);
        loadingView = (ViewGroup) inflater.inflate(R.layout.loading, null);

        applyTheme((DisplayOptions) null);
        errorContainer = new RelativeLayout(getActivity());
        errorContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // set up animation
        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setInterpolator(new AccelerateInterpolator());
        // Alpha goes from fully opaque to transparent over 300 ms, speeding up toward the end.
        fadeAnimation.setDuration(300);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                // Don't set the child immediately, allow the animation to run.
                // When the animation is finished, then set the child.
                if (animator != null) {
                    animator.setDisplayedChild(displayedChild);
                }
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationStart(final Animation animation) {
            }
        });

        // The order the children are added fixes the page numbers used by showPage: loading 0,
        // content 1, error 2.
        ViewGroup.LayoutParams params = createContentLayoutParams();
        animator.addView(loadingView, params);
        animator.addView(contentView, params);

        // cache error views
        animator.addView(errorContainer, params);
        // A failure recorded before the view existed, or before it was recreated, is drawn into
        // the new error container.
        if (lastLoadFailure != null) {
            renderErrorState(lastLoadFailure);
        }

        // Set directly with no fade, restoring the page recorded in displayedChild.
        animator.setDisplayedChild(displayedChild);

        rootView.addView(animator, params);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        invalidateOptionsMenu();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (isMenuEnabled()) {
            AppUtil.updateFavoritesMenuItems(menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateOptionsMenu();

        // Records this fragment's handler with the current instance's auth manager each time the
        // fragment resumes.
        ApplicationInstance.getCurrentInstance().getAuthManager().saveLastHandler(handler);

        if (shouldAutoLoad()) {
            handler.loadData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets subclasses show data that finished loading before the fragment started.
        if (handler != null && handler.hasData()) {
            onDataReady();
        }
    }

    public int getRootLayout() {
        return R.layout.activity_layout;
    }

    public int getBackgroundColorResId() {
        return R.color.plain_background;
    }

    public String getBackgroundColorString() {
        return null;
    }

    public void resetErrorState() {
        // With the stock layout, LoadFailure.NONE gets the default error title and text.
        showError(LoadFailure.NONE);
    }

    public int getCurrentPage() {
        return displayedChild;
    }

    /**
     * Returns true if the menu items and associated actions should be enabled
     * for the fragment.
     */
    protected boolean isMenuEnabled() {
        // Menu items are enabled only for activities that have no associated instance.
        return AppUtil.getAssociatedInstance(getActivity()) == null;
    }

    /**
     * Create the default LayoutParams used for every view that is set into the animator for this fragment (loading, contentview, error)
     */
    protected ViewGroup.LayoutParams createContentLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void invalidateOptionsMenu() {
        // Does nothing while the fragment is detached from an activity.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    protected boolean shouldAutoLoad() {
        // True only on the error page with a handler that is now authorized; onResume uses it to
        // retry loading.
        return getCurrentPage() == 2 && handler != null && handler.isAuthorized();
    }
}
