package com.lanmetra.thechurchapp.handlers.reader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.thechurchapp.handlers.common.AnimatedAdapter;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.image.ImageRequests;

import java.util.List;

/**
 * The reader's row list. Each row's cell frame carries its TableRow as tag and takes the clicks;
 * the listener styles the cell for the row's selected and read state.
 */
public class ReaderListAdapter extends AnimatedAdapter<TableRow> {

  public interface Listener {
    void bindRow(int position, View cellFrame, TableRow tableRow);

    void onCellTouch(View cell, MotionEvent event);
  }

  private Listener listener = null;

  public ReaderListAdapter(Context context, AbsListView listView, View.OnClickListener clickListener, ImageRequests imageLoader, int rowLayoutResId, List<TableRow> tableRows) {
    super(context, listView, clickListener, imageLoader, rowLayoutResId, tableRows);
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected void bindRow(int position, View rowView, TableRow tableRow) {
    super.bindRow(position, rowView, tableRow);

    View cellFrame = rowView.findViewById(R.id.cell_frame_1);
    if (cellFrame != null) {
      cellFrame.setTag(tableRow);
      cellFrame.setOnClickListener(clickListener);
      cellFrame.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (listener != null) {
            listener.onCellTouch(v, event);
          }
          // The click listener still gets the tap.
          return false;
        }
      });
      if (listener != null) {
        listener.bindRow(position, cellFrame, tableRow);
      }
    }
  }
}
