/*
 * Detail handler for a single inbox message. It adds a date field that Gson reads when @Expose is
 * honored, builds and caches one InboxDetailFragment, and opens in InboxActivity. resetFragment
 * drops the cached fragment, so the next getFragment call builds a new one bound to this handler.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.detail.DetailHandler;

import java.util.Date;

public class InboxDetailHandler extends DetailHandler {

  private static final String TAG = "InboxHandler";

  @Expose
  public Date date;

  public InboxDetailHandler() {
    super();
    this.type = HandlerType.InboxDetail;
  }

  // <editor-fold desc="fragment management">
  @Override
  public void resetFragment() {
    fragment = null;
  }

  @Override
  public HandlerFragment getFragment() {
    if (fragment == null) {
      fragment = new InboxDetailFragment(this);
    }
    return fragment;
  }
  // </editor-fold>

  @Override
  public Class<?> getTargetActivityClass() {
    return InboxActivity.class;
  }
}
