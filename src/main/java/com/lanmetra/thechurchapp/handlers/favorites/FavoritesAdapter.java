/*
 * Keeps the favorites list and binds each of its rows: the items are the rows of the APPS
 * favorites handler, with a bare "FAVORITES" header row put first when search is disabled. Each
 * row gets its height, icon, home marker and title style, and the header is told apart from real
 * rows only by having no handler. A local broadcast receiver listens for "favoritesEvent" intents
 * and rebuilds the list on REFRESHED while the hosting BaseActivity is active. Callers must pair
 * registerFavoritesReceiver with unregisterFavoritesReceiver.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.TextViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.thechurchapp.handlers.table.TableRowAdapter;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtils;
import com.lanmetra.util.ViewUtils;
import com.lanmetra.util.image.ImageRequests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FavoritesAdapter<T> extends TableRowAdapter<T> {
  public FavoritesAdapter(Context context, ImageRequests imageLoader) {
    // The base class starts with an empty list, which buildItems then replaces, so the rows
    // reflect the handler's state at construction time.
    super(context, imageLoader, R.layout.favorites_item, new ArrayList<T>());
    setItems(buildItems());
  }

  /**
   * One receiver instance lives for the whole adapter, so the instance that register adds is the
   * same one that unregister removes.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      handleFavoritesEvent(intent);
    }
  };

  /**
   * The intent must carry an "eventType" extra of type EventType. Only REFRESHED rebuilds
   * the list, and only while the context is an active BaseActivity. All other event types are
   * ignored.
   */
  private FavoritesHandler.EventType handleFavoritesEvent(Intent intent) {
    // If the extra is missing this yields null, and a switch on a null enum throws
    // NullPointerException.
    FavoritesHandler.EventType eventType = (FavoritesHandler.EventType) intent.getSerializableExtra("eventType");
    switch (eventType) {
      case REFRESHED:
        if (getContext() instanceof BaseActivity && ((BaseActivity) getContext()).isActive()) {
          setItems(buildItems());
        }
        break;
      default:
        break;
    }
    return eventType;
  }

  private List<T> buildItems() {
    ArrayList<T> items = new ArrayList<>();

    // add items
    FavoritesHandler handler = FavoritesManager.getInstance().getHandler(FavoritesType.APPS);
    // The handler's rows can be null, for example before it has loaded; then the list holds at
    // most the header.
    if (handler.tableRows != null)
      items.addAll((Collection<? extends T>) handler.tableRows);

    // add header
    if (!ApplicationInstance.getSearchProviderInstance().isSearchEnabled()) {
      // The header has no handler, which is how bindRow picks header styling; with three favorite
      // apps and search disabled the list becomes [header, app1, app2, app3].
      TableRow headerRow = new TableRow();
      headerRow.setName("FAVORITES");
      items.add(0, (T) headerRow);
    }

    return items;
  }

  @Override
  protected void bindRow(int position, View view, T item) {
    if (item instanceof TableRow) {
      TableRow tableRow = (TableRow) item;
      if (tableRow == null) tableRow = new TableRow();
      // Any row whose handler is null, not only the built header, gets header height, no indicator
      // and header text style.
      boolean isHeader = tableRow.getHandler() == null;

      View rowContainer = view.findViewById(R.id.row_container);
      if (rowContainer != null) {
        // Header and item rows use different height dimensions, and the height is set again on
        // every bind because row views are reused.
        int heightResId = isHeader ? R.dimen.favorites_item_header_height : R.dimen.favorites_item_height;
        ViewGroup.LayoutParams lp = rowContainer.getLayoutParams();
        lp.height = getDimensionPixelSize(heightResId);
        rowContainer.setLayoutParams(lp);
      }

      ImageView imageView = (ImageView) view.findViewById(R.id.row_indicator);
      ViewUtils.setVisible(imageView, !isHeader);

      int imageSize = TheChurchApp.getInstance().getResources().getDimensionPixelSize(R.dimen.favorites_icon_size);
      URL imgUrl = tableRow.getOptimalUrl(imageSize, imageSize, null);
      String urlString = imgUrl != null ? imgUrl.toString() : null;
      // loadImage gets null when the row has no image URL at the favorites icon size.
      loadImage(position, imageView, urlString);

      boolean isHome = false;
      // The home marker and its shadow show only when the row has an image URL and its handler is
      // an AppHandler with isHome set.
      if (urlString != null && tableRow.getHandler() instanceof AppHandler) {
        AppHandler appHandler = (AppHandler) tableRow.getHandler();
        isHome = appHandler.isHome;
      }

      ViewUtils.setVisible(view.findViewById(R.id.home_indicator), isHome);
      ViewUtils.setVisible(view.findViewById(R.id.home_indicator_shadow), isHome);

      ViewUtils.setText(view, R.id.row_name, tableRow.getName(), false);
      // A non-header row counts as checked when its position equals the inherited selectedCount.
      boolean checked = position == selectedCount && !isHeader;
      TextView nameTextView = (TextView) view.findViewById(R.id.row_name);
      if (nameTextView != null) {
        TextViewCompat.setTextAppearance(nameTextView, (isHeader) ? R.style.FavoritesItemTitle_Header : (checked) ? R.style.FavoritesItemTitle_Checked : R.style.FavoritesItemTitle);
        ColorPalette colorPalette = ApplicationInstance.getRootInstance().displayOptions.getPalette("theme");
        // The color is set after setTextAppearance so it overrides the style's text color: the
        // theme's primary accent when checked, otherwise the secondary accent.
        nameTextView.setTextColor(ColorUtils.parseColor((checked) ? colorPalette.primaryAccent : colorPalette.secondaryAccent));
        // Letter spacing exists only from API 21; on older devices header text keeps default
        // spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          nameTextView.setLetterSpacing((isHeader) ? .1f : 0f);
      }
    }
  }

  public void unregisterFavoritesReceiver() {
    // Uses the application instance for the manager, so it is the same one that
    // registerFavoritesReceiver used.
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(TheChurchApp.getInstance());
    lbm.unregisterReceiver(receiver);
  }

  public void registerFavoritesReceiver() {
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(TheChurchApp.getInstance());
    // Only intents with the action "favoritesEvent" reach the receiver; each call adds the
    // receiver again.
    IntentFilter filter = new IntentFilter("favoritesEvent");
    lbm.registerReceiver(receiver, filter);
  }
}
