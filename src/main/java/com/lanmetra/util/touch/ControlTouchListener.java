package com.lanmetra.util.touch;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the touches on a control into a tap or a long press. After longPressTime the long press
 * starts and ticks while held; it ends on release or cancel. A press held for holdTime is a hold
 * (onLongPress). A press released over the control before holdTime is a tap. Subclasses may set
 * both times in their constructor; by default both are the system's long-press timeout.
 */
public abstract class ControlTouchListener implements View.OnTouchListener {
    private static final long TICK_INTERVAL = 250;

    protected long longPressTime;
    protected long holdTime;

    private final Handler handler = new Handler();
    private View pressedView;
    private boolean longPressing = false;
    private boolean held = false;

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

    private final Runnable holdTask = new Runnable() {
        @Override
        public void run() {
            if (pressedView != null) {
                held = true;
                onLongPress(pressedView);
            }
        }
    };

    public ControlTouchListener(Context context) {
        this.longPressTime = ViewConfiguration.getLongPressTimeout();
        this.holdTime = this.longPressTime;
    }

    public abstract void onTap(View sender);

    public void onLongPressStart(View sender) {
    }

    public void onLongPressTick(View sender) {
    }

    public void onLongPressEnd(View sender) {
    }

    public void onLongPress(View sender) {
    }

    public void onRelease(View sender) {
    }

    public void onCancel(View sender) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedView = v;
                longPressing = false;
                held = false;
                v.setPressed(true);
                handler.postDelayed(longPressTask, longPressTime);
                handler.postDelayed(holdTask, holdTime);
                return true;
            case MotionEvent.ACTION_UP: {
                boolean inside = event.getX() >= 0 && event.getY() >= 0 && event.getX() <= v.getWidth() && event.getY() <= v.getHeight();
                boolean wasHeld = held;
                if (finish(v)) {
                    onLongPressEnd(v);
                }
                if (!wasHeld && inside) {
                    onTap(v);
                }
                onRelease(v);
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                if (finish(v)) {
                    onLongPressEnd(v);
                }
                onCancel(v);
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
        handler.removeCallbacks(holdTask);
        longPressing = false;
        held = false;
        pressedView = null;
        v.setPressed(false);
        return wasLongPress;
    }
}
