package com.lanmetra.thechurchapp.handlers.rss;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lists feed items with a relative date and a marker that is visible until the item has been
 * opened.
 */
public class RssItemAdapter extends ArrayAdapter<RssItem> {

  private Context context;

  private int layoutId;

  public RssItemAdapter(Context context, int resource, List<RssItem> messages) {
    super(context, resource, messages);

    this.context = context;
    layoutId = resource;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = ViewUtils.inflate(layoutId, null, getContext());
    }

    RssItem item = getItem(position);
    if (item != null) {
      try {
        bindItemView(position, convertView, item);
      } catch (Resources.NotFoundException e) {
        Log.e("RssItemAdapter", e.toString());
      }
    }
    return convertView;
  }

  private void bindItemView(int position, View v, RssItem item) {
    final TextView itemTitle = (TextView) v.findViewById(R.id.item_title);
    final TextView itemSummary = (TextView) v.findViewById(R.id.item_summary);
    final TextView itemDate = (TextView) v.findViewById(R.id.item_date);
    final ImageView viewMarker = (ImageView) v.findViewById(R.id.item_viewed_flag);

    itemTitle.setText(item.getTitle());
    itemSummary.setText(item.getSummary());

    // "Today" and "Yesterday" measure 24-hour spans back from now, not calendar days. At 08:00, an
    // item from 23:00 the previous evening is 9 hours old and shows "Today".
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_YEAR, -1);
    Date yesterday = cal.getTime();
    cal.add(Calendar.DAY_OF_YEAR, -1);
    Date twoDaysAgo = cal.getTime();
    if (item.getDate() != null && item.getDate().compareTo(yesterday) > 0) {
      itemDate.setText("Today");
    } else if (item.getDate() != null && item.getDate().compareTo(twoDaysAgo) > 0) {
      itemDate.setText("Yesterday");
    } else if (item.getDate() != null) {
      String format = "MMMM d";
      SimpleDateFormat sdf = new SimpleDateFormat(format);
      String date = sdf.format(item.getDate());
      itemDate.setText(date);
    }

    SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.rss_history), Context.MODE_PRIVATE);
    boolean viewed = prefs.getBoolean(item.getId(), false);
    if (viewed) {
      // INVISIBLE keeps the marker's space so row layout does not shift once an item is viewed.
      viewMarker.setVisibility(View.INVISIBLE);
    } else {
      viewMarker.setVisibility(View.VISIBLE);
    }
  }
}
