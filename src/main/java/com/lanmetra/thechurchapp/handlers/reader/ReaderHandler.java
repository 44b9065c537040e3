package com.lanmetra.thechurchapp.handlers.reader;

import android.content.SharedPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.StringUtils2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Table handler whose rows are read one after another in a pager (ReaderFragment), with the rows
 * in a drawer. The rows read so far are remembered in the app's preferences.
 */
public class ReaderHandler extends TableHandler {
  private static final String READ_ITEMS_KEY = "reader_read_items";

  /**
   * Index of the row shown in the pager.
   */
  @Expose
  @SerializedName("selectedIndex")
  public int selectedIndex = 0;

  public ReaderHandler() {
    super();
    type = HandlerType.Reader;
  }

  /**
   * A row is known by the address of its content, else by its name. Null when it has neither.
   */
  private static String getReadKey(TableRow tableRow) {
    ActionHandler rowHandler = tableRow.getHandler();
    if (rowHandler != null && StringUtils2.isNotEmpty(rowHandler.getFeedSource())) {
      return rowHandler.getFeedSource();
    }
    return tableRow.getName();
  }

  private static Set<String> getReadItems() {
    return TheChurchApp.getPreferences().getStringSet(READ_ITEMS_KEY, Collections.<String>emptySet());
  }

  public boolean isItemRead(TableRow tableRow) {
    String key = getReadKey(tableRow);
    return key != null && getReadItems().contains(key);
  }

  public void setItemRead(TableRow tableRow) {
    String key = getReadKey(tableRow);
    if (key != null && !isItemRead(tableRow)) {
      // The set returned by the preferences must not be changed, so a copy is saved.
      Set<String> readItems = new HashSet<String>(getReadItems());
      readItems.add(key);
      SharedPreferences.Editor edit = TheChurchApp.getPreferences().edit();
      edit.putStringSet(READ_ITEMS_KEY, readItems);
      edit.apply();
    }
  }

  @Override
  public HandlerFragment getFragment() {
    if (fragment == null) {
      fragment = new ReaderFragment(this);
    }
    return fragment;
  }

  @Override
  public void resetFragment() {
    fragment = null;
  }

  /**
   * The reader hides and shows the action bar, which its fullscreen host allows.
   */
  @Override
  public Class<?> getTargetActivityClass() {
    return FullscreenFragmentActivity.class;
  }
}
