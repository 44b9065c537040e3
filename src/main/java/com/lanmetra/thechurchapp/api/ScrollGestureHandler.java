/*
 * Feeds every touch on a view both to a callback and to a GestureDetector, which turns the touches
 * into scroll-direction, fling and tap calls. Nothing is wired unless context, view and callback
 * are all non-null. The touch listener never consumes events.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ScrollGestureHandler {
	public interface GestureCallback {
		public void onTouch(View v, MotionEvent e);

		public void onScrollDirection(boolean up);

		public void onFling();

		public void onTap();
	}

	private GestureCallback listener = null;
	private GestureDetector detector = null;
	private View view = null;

	public ScrollGestureHandler(Context context, View v, GestureCallback l) {
		if (context != null && v != null && l != null) {
			this.listener = l;
			detector = new GestureDetector(context, createGestureListener());
			setTouchView(v);
		}
	}

	public GestureDetector.SimpleOnGestureListener createGestureListener() {

		return new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				//detect direction
				if (listener != null && Math.abs(dy) > 50) {
					// dy is the previous position minus the current one, so dy = -60 reports true,
					// while dy = 30 stays under the 50-pixel threshold and reports nothing.
					listener.onScrollDirection(dy < 0);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				//check to see if its a scroll to top gesture
				if (listener != null && view.getScrollY() > 0 && Math.abs(velocityY) >= 5000) {
					// Reported only when the view is scrolled away from its top and the vertical
					// speed is at least 5000 pixels per second in either direction.
					listener.onFling();
				}

				return true;
			}
			
			public boolean onSingleTapUp(MotionEvent e) {
				if(listener != null)
				{
					listener.onTap();
				}
				
				return true;
			}
		};
	}

	public void setTouchView(View v) {
		view = v;
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (listener != null) {
					listener.onTouch(v, event);
				}

				if (detector != null) {
					detector.onTouchEvent(event);
				}

				// Returning false leaves the event unconsumed, so the view keeps its own scrolling
				// and clicks.
				return false;
			}

		});
	}
}
