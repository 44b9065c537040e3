/*
 * Runs a reader screen that pairs a horizontal ViewPager of entries with a list of the same rows
 * in a right-side drawer, keeping both on one selection index held by the ReaderHandler. Page
 * swipes, list clicks and onDataReady all route through markRowRead, bindRow and
 * updateRowAppearance, so the previous row is greyed as read and the new one is highlighted and
 * scrolled into view. The action bar and drawer button are shown on interaction and hidden again
 * by delayed messages on a HideControlsHandler. onDataReady must run before clicks or page
 * changes, because it installs the pager adapter, listeners and drawer reference.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtils2;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageLoader;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.appMenu.AppMenu;

import java.lang.ref.WeakReference;

public class ReaderFragment extends ReaderBaseFragment
    implements ReaderPagerAdapter.Listener, ReaderListAdapter.Listener {

  /** Hides the action bar and the drawer button when the delayed messages arrive. */
  private static class HideControlsHandler extends Handler {
    private final WeakReference<ReaderFragment> fragmentRef;

    HideControlsHandler(ReaderFragment fragment) {
      this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      ReaderFragment fragment = fragmentRef.get();
      if (fragment == null) {
        return;
      }
      switch (msg.what) {
        case MESSAGE_HIDE_CHROME:
          fragment.setFullscreenChrome(false);
          break;
        case MESSAGE_HIDE_DRAWER_BUTTON:
          fragment.setDrawerButtonVisible(false);
          break;
      }
    }
  }

  private static final int CLICK_THRESHOLD = 1500;
  private static final int MESSAGE_HIDE_CHROME = 1;
  private static final int MESSAGE_HIDE_DRAWER_BUTTON = 2;

  /**
   * Shared by scheduleAutoHide, cancelAutoHide and the message callbacks; pending hide messages
   * are keyed by the two MESSAGE_ constants.
   */
  private Handler hideHandler = new HideControlsHandler(this);
  /**
   * Set when the share submenu is prepared, so the pause caused by the share chooser does not hide
   * the controls; onPauseReader clears it again.
   */
  private boolean shareInProgress = false;

  private DrawerLayout drawerLayout = null;
  /**
   * Kept across onDataReady calls so a drawer that was open is reopened after the view is rebuilt.
   */
  private boolean drawerOpen = false;
  private ReaderListAdapter rowAdapter = null;
  private ReaderHandler readerHandler = null;
  private SharingData shareData = null;

  public ReaderFragment() {
  }

  @SuppressLint("ValidFragment")
  public ReaderFragment(final NavigationHandler handler) {
    super(handler);

    readerHandler = (ReaderHandler) handler;
  }

  private TCAShareActionProvider.OnPreparedSubMenuListener createShareListener() {
    return new TCAShareActionProvider.OnPreparedSubMenuListener() {
      @Override
      public void onSubMenuPrepared() {
        shareInProgress = true;
        cancelAutoHide();
      }
    };
  }

  private ViewPager.SimpleOnPageChangeListener createPageChangeListener() {
    return new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(final int position) {
        int oldIndex = readerHandler.selectedIndex;
        markRowRead(oldIndex);

        TableRow tableRow = readerHandler.tableRows.get(position);
        readerHandler.selectedIndex = position;
        readerHandler.setItemRead(tableRow);
        bindRow(readerHandler.selectedIndex, findCellFrame(position), tableRow);
        showControls();
      }
    };
  }

  private boolean isFullscreen() {
    return getActivity() instanceof FullscreenFragmentActivity && ((FullscreenFragmentActivity) getActivity()).isSapTimestampExpired();
  }

  private void updateRowAppearance(final View cellFrame, final TableRow tableRow, boolean selected) {
    if (cellFrame == null) {
      return;
    }

    // A selected row is never dimmed even if read; other read rows drop to 50% alpha on their
    // three text views.
    boolean readItem = !selected && readerHandler.isItemRead(tableRow);

    for (int id : new int[] {R.id.row_name, R.id.row_date, R.id.row_alt}) {
      ViewUtils.setAlpha(cellFrame.findViewById(id), readItem ? 0.50f : 1f);
    }
    cellFrame.setSelected(selected);
    ViewUtils.setAlpha(cellFrame.findViewById(R.id.cell_container), 1f);
  }

  private void setDrawerButtonVisible(boolean visible) {
    ViewUtils.setVisible(findViewInContent(R.id.drawer_menu_button), visible, getActivity());
  }

  private void markRowRead(int index) {
    if (index >= 0) {
      final TableRow tableRow = readerHandler.tableRows.get(index);
      readerHandler.setItemRead(tableRow);
      updateRowAppearance(findCellFrame(index), tableRow, false);
    }
  }

  /**
   * Only visible rows have child views, so the adapter position is shifted by the first visible
   * position: with rows 10 to 15 on screen, position 12 maps to child 2. Off-screen rows return
   * null, which updateRowAppearance ignores.
   */
  private View findCellFrame(final int position) {
    ListView listView = getListView();
    if (listView != null && listView.getFirstVisiblePosition() <= position && position <= listView.getLastVisiblePosition()) {
      View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
      if (row != null) {
        return row.findViewById(R.id.cell_frame_1);
      }
    }
    return null;
  }

  /**
   * Clearing pending messages first keeps repeated calls from stacking; each call restarts the
   * 3000 ms countdown for both the chrome and the drawer button.
   */
  public void scheduleAutoHide() {
    cancelAutoHide();
    if (hideHandler != null) {
      Message hideHeaderMsg = hideHandler.obtainMessage(MESSAGE_HIDE_CHROME);
      hideHandler.sendMessageDelayed(hideHeaderMsg, 3000);
      Message hideDrawerMsg = hideHandler.obtainMessage(MESSAGE_HIDE_DRAWER_BUTTON);
      hideHandler.sendMessageDelayed(hideDrawerMsg, 3000);
    }
  }

  public void cancelAutoHide() {
    hideHandler.removeMessages(MESSAGE_HIDE_CHROME);
    hideHandler.removeMessages(MESSAGE_HIDE_DRAWER_BUTTON);
  }

  public void showControls() {
    setFullscreenChrome(true);
    setDrawerButtonVisible(true);
    scheduleAutoHide();
  }

  @Override
  public int getLayoutResId() {
    return R.layout.table_drawer;
  }

  @Override
  public void bindRow(final int position, final View cellFrame, final TableRow tableRow) {

    // Selection is judged only by comparing with readerHandler.selectedIndex, so the caller must
    // update that index before binding the newly selected row.
    final boolean selected = position == readerHandler.selectedIndex;

    updateRowAppearance(cellFrame, tableRow, selected);

    if (selected && getListView() != null) {
      getListView().smoothScrollToPosition(position);
    }
  }

  @Override
  public void onCellTouch(final View cell, final MotionEvent event) {
  }

  @Override
  public void onTableRowChanged(TableRow tableRow) {
    if (tableRow.getHandler() != null) {
      BrowserContentHandler handler = (BrowserContentHandler) tableRow.getHandler();

      setActivityTitle(StringUtils2.hasText(handler.title) ? handler.title : "");

      // Compared by reference; the options menu is rebuilt only when a different SharingData
      // object arrives, and onCreateOptionsMenu then passes the new one to the share provider.
      if (shareData != handler.sharingData) {
        shareData = handler.sharingData;
        invalidateOptionsMenu();
      }
    }
  }

  @Override
  public void onVisibilityChanged(final boolean visible) {
    setFullscreenChrome(visible);

    scheduleAutoHide();
  }

  public void setFullscreenChrome(boolean visible) {
    if (getActivity() instanceof FullscreenFragmentActivity) {
      ((FullscreenFragmentActivity) getActivity()).setActionBarVisible(visible);
    }
  }

  @Override
  public void onDataReady() {
    // The selected row's position as a fraction of the list, stored before super.onDataReady()
    // runs; for example index 5 of 20 rows gives 0.25.
    float scrollFraction = (float) readerHandler.selectedIndex / (float) readerHandler.tableRows.size();
    this.scrollFraction = scrollFraction;
    super.onDataReady();
    ReaderPagerAdapter adapter = new ReaderPagerAdapter(getActivity(), readerHandler);
    adapter.setListener(this);

    ViewPager viewPager = (ViewPager) findViewInContent(R.id.viewPager);
    viewPager.setAdapter(adapter);
    // Jumps straight to the stored selection without animation so the reader opens on the current
    // entry.
    viewPager.setCurrentItem(readerHandler.selectedIndex, false);
    viewPager.addOnPageChangeListener(createPageChangeListener());

    View drawerMenuButton = findViewInContent(R.id.drawer_menu_button);
    if (drawerMenuButton != null) {
      drawerMenuButton.setOnClickListener(this);
    }

    if (contentView instanceof DrawerLayout) {
      drawerLayout = (DrawerLayout) contentView;
      // Locked closed so the drawer cannot be swiped open; it opens only through openDrawer from
      // the menu button or the drawerOpen restore below.
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      drawerLayout.setScrimColor(ContextCompat.getColor(TheChurchApp.getInstance(), R.color.table_drawer_scrim));
      drawerLayout.setDrawerShadow(R.drawable.shadow_drawermenu_left, Gravity.RIGHT);

      drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
          // The app's main menu drawer is locked while this drawer is open and unlocked when it
          // closes.
          drawerOpen = true;
          AppMenu.lockDrawer(getActivity(), drawerOpen);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
          drawerOpen = false;
          AppMenu.lockDrawer(getActivity(), drawerOpen);
        }
      });

      drawerLayout.setFocusableInTouchMode(false);

      if (drawerOpen) {
        drawerLayout.openDrawer(Gravity.RIGHT);
      }
    } else {
      drawerLayout = null;
    }

    // In landscape the reader starts with the action bar hidden.
    if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      setFullscreenChrome(false);
    }
  }

  @Override
  public void onShowControls() {
    setDrawerButtonVisible(true);
    scheduleAutoHide();
  }

  @Override
  public boolean closeDrawerIfOpen() {
    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
      drawerLayout.closeDrawers();
      return true;
    }
    return false;
  }

  @Override
  protected void createAdapter() {
    if (readerHandler.tableRows != null) {
      rowAdapter = new ReaderListAdapter(getActivity(), getListView(), this, ImageLoader.with(this), getRowLayoutResId(), readerHandler.tableRows);
      rowAdapter.setListener(this);
      setAdapter(rowAdapter);
    }
  }

  @Override
  public void onPauseReader() {
    // Skips hiding when the pause came from opening the share submenu; the flag is cleared either
    // way so only that one pause is skipped.
    if (!shareInProgress) {
      setFullscreenChrome(false);
      setDrawerButtonVisible(false);
    }
    shareInProgress = false;
  }

  @Override
  public void onClick(final View view) {
    // A row click: the tag carries the TableRow, whose index in tableRows becomes the new
    // selection. Clicking the already selected row changes nothing but still closes the drawer.
    if (isClickAllowed(view)) {
      final TableRow tableRow = (TableRow) view.getTag();

      int newIndex = readerHandler.tableRows.indexOf(tableRow);
      if (newIndex != readerHandler.selectedIndex) {
        int oldIndex = readerHandler.selectedIndex;
        markRowRead(oldIndex);
        readerHandler.selectedIndex = newIndex;
        readerHandler.setItemRead(tableRow);

        bindRow(readerHandler.selectedIndex, view, tableRow);

        if (rowAdapter != null) {
          ViewPager viewPager = (ViewPager) findViewInContent(R.id.viewPager);
          if (viewPager != null) {
            // Moves of more than one page jump without animation, for example index 2 to 5; a move
            // to a neighbouring page, such as 2 to 3, is animated.
            if (Math.abs(readerHandler.selectedIndex - oldIndex) > 1) {
              viewPager.setCurrentItem(newIndex, false);
            } else {
              viewPager.setCurrentItem(newIndex);
            }
          }
          // Moves the inherited lastClickTime back by CLICK_THRESHOLD (1500).
          lastClickTime -= CLICK_THRESHOLD;
        }
      }

      if (drawerLayout != null) {
        drawerLayout.closeDrawers();
      }
    } else {
      // Reached when isClickAllowed rejects the view; the drawer menu button is handled here,
      // stopping the auto-hide and hiding the action bar before opening the drawer.
      int id = view.getId();
      if (id == R.id.drawer_menu_button) {
        if (drawerLayout != null) {
          cancelAutoHide();
          setFullscreenChrome(false);
          drawerLayout.openDrawer(Gravity.RIGHT);
        }
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    TCAShareActionProvider.setup(getActivity(), menu, shareData, createShareListener());
  }

  @Override
  public void onToggleFullscreen() {
    // The new visibility is the inverse of isFullscreen(), applied to both the action bar and the
    // drawer button before the auto-hide timer restarts.
    boolean visible = !isFullscreen();
    setFullscreenChrome(visible);
    setDrawerButtonVisible(visible);
    scheduleAutoHide();
  }

  @Override
  public int getBackgroundColorRes() {
    return R.color.table_drawer_background;
  }
}
