/*
 * Hosts the inbox screen. On create, unless a handler is already set after the base onCreate, it
 * builds an InboxHandler, gets its fragment, starts loading and then shows the fragment.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.os.Bundle;

import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;

public class InboxActivity extends FragmentHostActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (handler == null) createInboxFragment();
  }

  private void createInboxFragment() {
    handler = new InboxHandler();
    HandlerFragment fragment = handler.getFragment();

    // When notifications are off, loadData may already put the fragment into its DISABLED error
    // state before showFragment runs.
    handler.loadData();

    showFragment(fragment);
  }
}
