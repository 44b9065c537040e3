/*
 * Table screen for the inbox. It shows the handler's rows through an InboxRowAdapter and adds a
 * "show more" footer while the handler reports more pages. DISABLED and EMPTY load failures get
 * inbox-specific error layouts, and the disabled one has an edit-settings button that opens the
 * handler's settingsUrl. InboxHandler.loadMore fetches later pages, and its FeedLoaded calls back
 * into configurePageTransformer to refresh rows and footer.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageLoader;

public class InboxFragment extends TableFragment {
  private InboxRowAdapter rowAdapter = null;
  private InboxHandler inboxHandler = null;

  private View footerView = null;

  public InboxFragment() {
    super();
  }

  public InboxFragment(NavigationHandler handler) {
    super(handler);

    inboxHandler = (InboxHandler) handler;
  }

  @Override
  public int getContentLayout() {
    return R.layout.inbox;
  }

  @Override
  protected void setupRowAdapter() {
    if (inboxHandler.tableRows != null) {
      // The adapter is created only when the handler already has rows; otherwise rowAdapter stays
      // null.
      rowAdapter = new InboxRowAdapter<>(getActivity(), ImageLoader.with(this), getRowLayoutResId(), inboxHandler.tableRows);

      setAdapter(rowAdapter);
    }
  }

  @Override
  protected boolean shouldAutoLoad() {
    // Also reloads when the notification setting differs from the one recorded at the handler's
    // last loadData, so toggling notifications refreshes the screen.
    return super.shouldAutoLoad() || (inboxHandler != null && (inboxHandler.inboxEnabled != SettingsHandler.notificationsEnabled(null)));
  }

  private void buildFeaturedViews() {
    if (getListView() != null) {
      // The old footer is removed before a new one is added, which keeps at most one footer on the
      // list.
      if (getListView().getFooterViewsCount() > 0) {
        getListView().removeFooterView(footerView);
      }

      // A footer exists only while the last parse added rows; otherwise the list has no "show
      // more".
      footerView = inboxHandler.canLoadMore ? createFooterView() : null;
      // Passing false makes the footer non-selectable, so tapping it does not act as a row click.
      if (footerView != null) getListView().addFooterView(footerView, null, false);
    }
  }

  private View createFooterView() {
    ViewGroup parent = (ViewGroup) ViewUtils.inflate(R.layout.inbox_list_footer, null, getActivity());

    final Button showMoreButton = (Button) parent.findViewById(R.id.show_more_button);
    final ProgressBar showMoreLoading = (ProgressBar) parent.findViewById(R.id.show_more_loading);
    // Tapping requests the next page and swaps the button for a progress bar; when that page
    // arrives the footer is rebuilt in its fresh state.
    showMoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        inboxHandler.loadMore();

        ViewUtils.updateVisibility(showMoreButton, false, getActivity());
        ViewUtils.updateVisibility(showMoreLoading, true, getActivity());
      }
    });
    // A new footer always starts with the button shown and the progress bar invisible but still
    // taking up space.
    showMoreButton.setVisibility(View.VISIBLE);
    showMoreLoading.setVisibility(View.INVISIBLE);

    return parent;
  }

  public void configurePageTransformer() {
    // Called after a later page is parsed; it pushes the grown row list to the adapter and
    // rebuilds the footer from the new canLoadMore.
    rowAdapter.setItems(inboxHandler.tableRows);

    buildFeaturedViews();
  }

  @Override
  public int getRowLayoutResId() {
    return R.layout.inbox_row;
  }

  @Override
  protected int getErrorLayout(ActionHandler.LoadFailure loadFailure) {
    int layoutId;
    switch (loadFailure) {
      case DISABLED:
        layoutId = R.layout.inbox_error_disabled;
        break;
      case EMPTY:
        layoutId = R.layout.inbox_error_empty;
        break;
      default:
        layoutId = super.getErrorLayout(loadFailure);
        break;
    }
    return layoutId;
  }

  @Override
  protected boolean renderErrorState(ActionHandler.LoadFailure loadFailure) {
    boolean result = super.renderErrorState(loadFailure);
    // Only the DISABLED error layout has the edit-settings button, and only when the base class
    // rendered the error.
    if (result && loadFailure == ActionHandler.LoadFailure.DISABLED) {
      Button editSettingsButton = (Button) errorContainer.findViewById(R.id.edit_settings_button);
      editSettingsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The settings handler is built from settingsUrl when tapped, not when the layout is
          // made.
          NavigationHandler.CreateHandler("settings", inboxHandler.settingsUrl).navigate(getActivity());
        }
      });

      // Without a settings URL the button is hidden.
      if (inboxHandler == null || inboxHandler.settingsUrl == null) {
        editSettingsButton.setVisibility(View.GONE);
      }
    }
    return result;
  }

  @Override
  public void onDataReady() {
    if (inboxHandler != null) {
      // The read time is loaded from preferences before the base class binds rows, so unread
      // styling uses the stored value.
      InboxHandler.loadSavedReadTime();
      buildFeaturedViews();
    }
    super.onDataReady();
  }
}
