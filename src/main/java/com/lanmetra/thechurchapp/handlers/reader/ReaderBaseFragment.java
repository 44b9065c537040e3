package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.view.View;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;

/**
 * Table fragment for readers: the subclass names its layout, background and row adapter, is told
 * when the screen pauses, and takes the clicks of its rows and buttons.
 */
public abstract class ReaderBaseFragment extends TableFragment implements View.OnClickListener {

  public ReaderBaseFragment() {
    super();
  }

  @SuppressLint("ValidFragment")
  public ReaderBaseFragment(NavigationHandler handler) {
    super(handler);
  }

  public abstract int getLayoutResId();

  public abstract int getBackgroundColorRes();

  protected abstract void createAdapter();

  /**
   * Returns true when an open drawer was closed.
   */
  public abstract boolean closeDrawerIfOpen();

  public abstract void onPauseReader();

  @Override
  public int getContentLayout() {
    return getLayoutResId();
  }

  @Override
  public int getBackgroundColorResId() {
    return getBackgroundColorRes();
  }

  /**
   * Rows carry a cell frame that takes the clicks and shows the read state.
   */
  @Override
  public int getRowLayoutResId() {
    return R.layout.reader_row;
  }

  @Override
  protected void setupRowAdapter() {
    createAdapter();
  }

  @Override
  public void onPause() {
    super.onPause();
    onPauseReader();
  }
}
