/*
 * Shows an RSS channel's items in a list and opens a tapped item in the internal browser.
 * onDataReady reads the items and title from the RssHandler to build the adapter, and onItemClick
 * records the item as seen in shared preferences before launching the browser intent.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableFragment;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtils2;

import java.util.List;

public class RssFragment extends TableFragment {

  private RssItemAdapter itemAdapter;

  public RssFragment() {
  }

  @SuppressLint("ValidFragment")
  public RssFragment(RssHandler h) {
    super(h);
  }

  @Override
  public int getRowLayoutResId() {
    return R.layout.rss_row;
  }

  @Override
  public void onDataReady() {
    // An empty message list leads to resetErrorState instead of an adapter, so itemAdapter stays
    // unset until a non-empty load.
    final RssHandler handler = (RssHandler) this.handler;
    final List<RssItem> messages = handler.messages;

    if (messages.size() == 0) {
      resetErrorState();
    } else {
      itemAdapter = new RssItemAdapter(getActivity(), getRowLayoutResId(), messages);
      this.setAdapter(itemAdapter);

      this.setActivityTitle(StringUtils2.hasText(handler.title) ? handler.title : "");

      this.showContent();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    final RssItem item = ((RssHandler) handler).messages.get(position);
    final RssHandler rssHandler = (RssHandler) handler;

    // save to shared preferences
    SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.rss_history), Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean(item.getId(), true);
    edit.commit();
    itemAdapter.notifyDataSetChanged();

    // The item's title and content travel as intent extras; if no intent can be built, the failure
    // is logged and a generic error toast is shown.
    NavigationHandler handler = NavigationHandler.CreateHandler("internalBrowser", item.getLink());
    Intent intent = handler.getIntent(getActivity());

    if (intent != null) {
      intent.putExtra("title", item.getTitle());
      intent.putExtra("content", item.getContent());
      startActivity(intent);
    } else {
      Log.e("RssFragment", "Could not create intent for rss item");
      AppUtil.showToast(getActivity(), getString(R.string.error_generic));
    }
  }
}
