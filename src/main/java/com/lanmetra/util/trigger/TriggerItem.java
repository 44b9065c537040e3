package com.lanmetra.util.trigger;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

/**
 * One coach mark of the setup's "triggers": the place it points at, its showcase content and
 * where the target view is on screen.
 */
public class TriggerItem {

	public interface PreparedListener {
		void onPrepared();
	}

	/**
	 * Identifies the trigger among completed ones; the key name when the feed gives no id.
	 */
	public String id;
	public TriggerKey key;
	/**
	 * The showcase content (a ShowcaseContentHandler).
	 */
	public ActionHandler handler;
	/**
	 * Bounds of the target view on screen, once prepared.
	 */
	public Rect targetViewRect;
	/**
	 * Id of the view the trigger points at, as registered with the TriggerManager.
	 */
	int viewId;

	/**
	 * Measures the target view into targetViewRect and then calls the listener: at once when the
	 * view is laid out, otherwise after its next layout. Nothing happens when the activity lacks
	 * the view.
	 */
	public void setActionForOnPreparedTargetView(Activity activity, final PreparedListener listener) {
		final View view = activity != null ? activity.findViewById(viewId) : null;
		if (view == null) {
			return;
		}
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			measure(view);
			listener.onPrepared();
		} else {
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (view.getWidth() > 0 && view.getHeight() > 0) {
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						measure(view);
						listener.onPrepared();
					}
				}
			});
		}
	}

	private void measure(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		targetViewRect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}
}
