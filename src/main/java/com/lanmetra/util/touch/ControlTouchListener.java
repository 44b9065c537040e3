package com.lanmetra.util.touch;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the touches on a control into a tap or a long press. A press released before the
 * long-press timeout is a tap (only when released over the control). A longer press starts the
 * long press, ticks while held, and ends on release or cancel.
 */
public abstract class ControlTouchListener implements View.OnTouchListener {
    private static final long TICK_INTERVAL = 250;

    private final Handler handler = new Handler();
    private final long longPressTimeout;
    private View pressedView;
    private boolean longPressing = false;

    private final Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            if (pressedView != null) {
                longPressing = true;
                onLongPressStart(pressedView);
                handler.postDelayed(tickTask, TICK_INTERVAL);
            }
        }
    };

    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (pressedView != null && longPressing) {
                onLongPressTick(pressedView);
                handler.postDelayed(this, TICK_INTERVAL);
            }
        }
    };

    public ControlTouchListener(Context context) {
        this.longPressTimeout = ViewConfiguration.getLongPressTimeout();
    }

    public abstract void onTap(View sender);

    public abstract void onLongPressStart(View sender);

    public abstract void onLongPressTick(View sender);

    public abstract void onLongPressEnd(View sender);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedView = v;
                longPressing = false;
                v.setPressed(true);
                handler.postDelayed(longPressTask, longPressTimeout);
                return true;
            case MotionEvent.ACTION_UP: {
                boolean inside = event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth() && event.getY() <= v.getHeight();
                boolean wasLongPress = finish(v);
                if (wasLongPress) {
                    onLongPressEnd(v);
                } else if (inside) {
                    onTap(v);
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                if (finish(v)) {
                    onLongPressEnd(v);
                }
                return true;
            default:
                return pressedView != null;
        }
    }

    /**
     * Clears the press and its pending tasks; true when it had become a long press.
     */
    private boolean finish(View v) {
        boolean wasLongPress = longPressing;
        handler.removeCallbacks(longPressTask);
        handler.removeCallbacks(tickTask);
        longPressing = false;
        pressedView = null;
        v.setPressed(false);
        return wasLongPress;
    }
}
