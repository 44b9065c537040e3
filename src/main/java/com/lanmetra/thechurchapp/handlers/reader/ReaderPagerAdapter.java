package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.Logger;

/**
 * One page per row of the reader: a web view showing the content of the row's handler. The
 * listener hears which row is current and how the user handles the page.
 */
public class ReaderPagerAdapter extends PagerAdapter {

  public interface Listener {
    void onTableRowChanged(TableRow tableRow);

    /**
     * Scrolling back up asks for the controls, scrolling down for the full page.
     */
    void onVisibilityChanged(boolean visible);

    /**
     * The current page has finished loading.
     */
    void onShowControls();

    /**
     * A tap on the page.
     */
    void onToggleFullscreen();
  }

  private static final String TAG = "ReaderPagerAdapter";

  private final Context context;
  private final ReaderHandler readerHandler;
  private Listener listener = null;
  private TableRow currentRow = null;

  public ReaderPagerAdapter(Context context, ReaderHandler readerHandler) {
    this.context = context;
    this.readerHandler = readerHandler;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  private WebView createPage(final TableRow tableRow) {
    WebView page = new WebView(context);
    page.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        if (listener != null && tableRow == currentRow) {
          listener.onShowControls();
        }
      }
    });

    final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        if (listener != null) {
          listener.onToggleFullscreen();
        }
        return true;
      }

      @Override
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (listener != null && distanceY != 0) {
          listener.onVisibilityChanged(distanceY < 0);
        }
        return false;
      }
    });
    page.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        gestures.onTouchEvent(event);
        // The page still scrolls and follows links itself.
        return false;
      }
    });

    ActionHandler content = tableRow.getHandler();
    if (content != null && content.getFeedUri() != null) {
      Logger.debug(TAG, "Page: " + content.getFeedSource());
      page.loadUrl(content.getFeedSource());
    }
    return page;
  }

  @Override
  public int getCount() {
    return readerHandler.tableRows != null ? readerHandler.tableRows.size() : 0;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    WebView page = createPage(readerHandler.tableRows.get(position));
    container.addView(page);
    return page;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    WebView page = (WebView) object;
    container.removeView(page);
    page.destroy();
  }

  /**
   * The pager calls this for the page in front, also when it is first shown.
   */
  @Override
  public void setPrimaryItem(ViewGroup container, int position, Object object) {
    super.setPrimaryItem(container, position, object);
    TableRow tableRow = readerHandler.tableRows.get(position);
    if (tableRow != currentRow) {
      currentRow = tableRow;
      if (listener != null) {
        listener.onTableRowChanged(tableRow);
      }
    }
  }
}
