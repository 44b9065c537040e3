/*
 * Binds inbox rows on top of the base table row binding. It adds square thumbnails, an indicator
 * shown once the thumbnail has loaded, an optional title icon and a date line. The title style
 * marks a message unread unless the stored inbox read time is at or after its date.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.content.Context;
import android.support.v4.widget.TextViewCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.util.FormatUtil;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageRequests;

import java.net.URL;
import java.util.List;

public class InboxRowAdapter<T> extends TableRowAdapter<T> {
  public InboxRowAdapter(Context context, ImageRequests imageLoader, int rowLayoutResId, List<T> items) {
    super(context, imageLoader, rowLayoutResId, items);
  }

  @Override
  protected int getThumbnailWidth() {
    return getDimensionPixelSize(R.dimen.inbox_row_thumbnail_width);
  }

  @Override
  protected int getThumbnailHeight() {
    // Height reuses the width dimension, so thumbnails are square.
    return getDimensionPixelSize(R.dimen.inbox_row_thumbnail_width);
  }

  @Override
  protected boolean isAlternate() {
    return true;
  }

  @Override
  protected void bindThumbnail(final int position, View view, ImageView imageView, ImageSet.ImageSpec spec, boolean thumbLoaded) {
    super.bindThumbnail(position, view, imageView, spec, thumbLoaded);

    // The indicator is shown only after the base class reports the thumbnail as loaded.
    ViewUtils.setVisible(view.findViewById(R.id.inbox_item_indicator), thumbLoaded);
  }

  @Override
  protected void bindRow(int position, View view, T item) {
    // The base binding runs first, so the styling below overrides it.
    super.bindRow(position, view, item);
    if (item instanceof TableRow) {
      TableRow tableRow = (TableRow) item;

      ImageView titleIcon = (ImageView) view.findViewById(R.id.title_icon);
      if (titleIcon != null) {
        int imageSize = TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.favorites_icon_size_small);
        // Requests the image named "title" at the small favorites icon size; the icon is hidden
        // when there is none.
        URL imgUrl = tableRow.getOptimalUrl(imageSize, imageSize, "title");
        String urlString = imgUrl != null ? imgUrl.toString() : null;
        if (urlString != null)
          imageLoader.load(urlString).centerCrop().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(400)).into(titleIcon);
        ViewUtils.setVisible(titleIcon, urlString != null);
      }

      TextView nameTextView = (TextView) view.findViewById(R.id.row_name);
      if (nameTextView != null) {
        // A row without a date counts as time 0.
        long date = (tableRow.getDate() != null) ? tableRow.getDate().getTime() : 0;
        long lastReadTime = InboxHandler.getLastReadTime();
        // With a read time of 1000, a row dated 900 is read and one dated 1200 is unread; with a
        // read time of 0 every row is unread.
        boolean read = lastReadTime > 0 && lastReadTime >= date;
        TextViewCompat.setTextAppearance(nameTextView, (read) ? R.style.InboxRowTitle : R.style.InboxRowTitle_Unread);

        // Two lines for the name when the row has both a date and an alternative, otherwise three.
        nameTextView.setMaxLines((tableRow.getDate() != null && tableRow.getAlternative() != null) ? 2 : 3);
      }
      // The date is formatted the same way as on the detail screen.
      ViewUtils.setText(view, R.id.row_date, FormatUtil.formatDateTime(tableRow.getDate(), true), true);
    }
  }
}
