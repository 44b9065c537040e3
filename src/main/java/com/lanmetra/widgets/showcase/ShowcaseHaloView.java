/*
 * Draws a background overlay with concentric rings around highlightRect and a transparent hole
 * over it, rendered into an offscreen bitmap that is copied to the screen on each draw. Fade-in
 * and fade-out requests queue HaloPair animations in a static list shared by every instance,
 * together with a static tick counter. Only the head pair drives drawing, and each draw advances
 * the tick by one and invalidates again until the queue empties. The buffer is created or resized
 * in onLayout, so before the first layout only the plain background is drawn.
 */
package com.lanmetra.widgets.showcase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.AppResources.R;
import com.lanmetra.util.ColorUtils;

import java.util.ArrayList;

public class ShowcaseHaloView extends View {

    /**
     * One timed fade: start and end are tick numbers, and fadeIn chooses whether progress runs
     * from 0 to 1 or from 1 to 0.
     */
    public static class HaloPhase {

        /**
         * Frame counter shared by all phases and all views; advanceAnimation increments it and
         * resets it to zero when the head pair ends.
         */
        public static int tick = 0;

        public boolean fadeIn = false;

        public int start;
        public int end;

        public HaloPhase(boolean fadeIn, int start, int end) {
            this.fadeIn = fadeIn;
            this.start = start;
            this.end = end;
        }

        /**
         * Linear in the tick between start and end, 0 before start and 1 after end, then inverted
         * for fade-outs; e.g. phase 1..7 at tick 3 gives (3 - 1) / 6 = 0.333 fading in and 0.667
         * fading out.
         */
        public float getProgress() {
            float progress = 0.0f;
            if (start < end && tick >= start && tick <= end) {
                progress = (float) (tick - start) / (end - start);
            } else if (tick > end) {
                progress = 1.0f;
            }

            return fadeIn ? progress : 1 - progress;
        }
    }

    /**
     * Pairs the ring phase (outer) with the background phase (inner); the pair lasts until the
     * later of the two ends.
     */
    public static class HaloPair {

        public HaloPhase outer = null;
        public HaloPhase inner = null;

        public HaloPair(HaloPhase outer, HaloPhase inner) {
            this.outer = outer;
            this.inner = inner;
        }

        public int getMaxEnd() {
            return Math.max(outer.end, inner.end);
        }
    }

    private static ArrayList<HaloPair> animations = new ArrayList<>();

    private int backgroundColor = Color.WHITE;
    private int haloWidth = -1;
    private int haloWidthInner = -1;

    /**
     * With DST_OVER, clearPaint paints the background colour only behind what the buffer already
     * holds, filling the transparent area around the rings.
     */
    private Paint clearPaint = null;
    private Paint bitmapPaint = null;
    private Bitmap buffer;

    private Canvas bufferCanvas = null;
    /**
     * Alpha 0 with SRC_IN writes full transparency, so drawing with cutoutPaint erases pixels back
     * to clear.
     */
    private Paint cutoutPaint = null;
    private Paint ringPaint = null;

    public Rect highlightRect = null;

    public ShowcaseHaloView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ShowcaseHaloView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ShowcaseHaloView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        bitmapPaint = new Paint();

        cutoutPaint = new Paint();
        cutoutPaint.setColor(ContextCompat.getColor(TheChurchApp.getInstance(), R.color.showcase_halo));
        cutoutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        cutoutPaint.setAlpha(0);
        cutoutPaint.setAntiAlias(true);

        ringPaint = new Paint();
        ringPaint.setColor(ContextCompat.getColor(TheChurchApp.getInstance(), R.color.showcase_halo));
        ringPaint.setAntiAlias(true);

        backgroundColor = ContextCompat.getColor(TheChurchApp.getInstance(), R.color.showcase_background);
        haloWidth = (int) context.getResources().getDimension(R.dimen.showcase_halo_width);
        haloWidthInner = (int) context.getResources().getDimension(R.dimen.showcase_halo_width_inner);
    }

    private void drawHalo() {
        if (bufferCanvas != null) {
            // With an empty queue the background and rings are drawn at full strength.
            HaloPair haloPair = animations.size() > 0 ? animations.get(0) : null;

            // Scale the background alpha (0-255 converted to 0-1) by the animation progress,
            // e.g. translucent background alpha 100 would be 0.392
            int fadeIn = backgroundColor;
            if (haloPair != null) {
                float progress = haloPair.inner.getProgress();
                float maxAlpha = Color.alpha(backgroundColor) / 255.0f;
                fadeIn = ColorUtils.withAlpha(backgroundColor, progress * maxAlpha);
            }

            clearPaint.setColor(fadeIn);

            // Clear the buffer before drawing
            bufferCanvas.drawPaint(cutoutPaint);

            if (highlightRect == null) {
                // If we don't have a highlight yet, just draw the background paint
                bufferCanvas.drawPaint(clearPaint);
                // Advancing here too lets queued fades run out even while no highlight is set.
                advanceAnimation();
            } else {
                // The larger side sets the hole; e.g. a 100 x 60 highlight gives radius 50, and
                // with haloWidth 10 and haloWidthInner 4 the rings fall at 74, 64 and 54, with the
                // hole at 50.
                int size = Math.max(highlightRect.width(), highlightRect.height());
                int x = highlightRect.centerX();
                int y = highlightRect.centerY();
                int radius = size / 2;
                int outerWidth = haloWidth;
                int innerWidth = haloWidthInner;
                int alpha = 255;

                if (haloPair != null) {
                    float progress;

                    progress = haloPair.outer.getProgress();

                    // for the shrinking-in/expand-out effect
                    float scaleMin = 0.9f;
                    // Scale runs from 0.9 at progress 0 to 1.0 at progress 1, so rings grow
                    // outward as they appear; the int *= truncates, e.g. radius 50 at scale 0.95
                    // becomes 47.
                    float scale = scaleMin + (1.0f - scaleMin) * progress;

                    // alpha progression
                    alpha = (int) (progress * 255);

                    innerWidth *= scale;
                    outerWidth *= scale;
                    radius *= scale;
                }

                // draw the halo rings
                radius += outerWidth * 2 + innerWidth;
                ringPaint.setAlpha(alpha / 4);
                bufferCanvas.drawCircle(x, y, radius, ringPaint);

                radius -= outerWidth;
                ringPaint.setAlpha(alpha / 2);
                // Erasing each disc before drawing the next ring makes its alpha replace, rather
                // than stack on, the wider ring beneath.
                bufferCanvas.drawCircle(x, y, radius, cutoutPaint);
                bufferCanvas.drawCircle(x, y, radius, ringPaint);

                radius -= outerWidth;
                ringPaint.setAlpha(alpha);
                bufferCanvas.drawCircle(x, y, radius, cutoutPaint);
                bufferCanvas.drawCircle(x, y, radius, ringPaint);

                // Next, punch a transparent hole in the center of item's bounds
                bufferCanvas.drawPaint(clearPaint);
                // After DST_OVER fills the remaining transparent area with background, this cutout
                // clears the hole, whose radius is back to the scaled half-size.
                bufferCanvas.drawCircle(x, y, radius - innerWidth, cutoutPaint);
                advanceAnimation();
            }
        }
    }

    /**
     * Each call moves one tick; at the head pair's latest end the tick resets and the pair is
     * dropped, so a fade-in, ending at 7, spans ticks 0 through 7. Invalidation stops once the
     * queue is empty, which ends the redraw loop.
     */
    private void advanceAnimation() {
        HaloPair pair = animations.size() > 0 ? animations.get(0) : null;

        if (pair != null) {

            // Increment the animation loop
            if (HaloPhase.tick < pair.getMaxEnd())
                HaloPhase.tick++;
            else {
                HaloPhase.tick = 0;
                animations.remove(0);
            }

            if (animations.size() > 0) {
                invalidate();
            }
        }
    }

    private void refreshBuffer() {
        if (buffer == null || isBufferStale()) {
            rebuildBuffer();
        }
    }

    /**
     * The old bitmap is recycled before being replaced, and the new one matches the measured size
     * so the buffer covers the whole view.
     */
    private void rebuildBuffer() {
        // Buffer needs to be rebuilt
        if (buffer != null && !buffer.isRecycled())
            buffer.recycle();

        // Create buffer bitmap and canvas to render onto
        buffer = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);

        // Draw the halo directly into the buffer
        drawHalo();
    }

    /**
     * Only a size change forces a rebuild; colour and highlight changes are picked up because
     * onDraw redraws the halo every frame.
     */
    private boolean isBufferStale() {
        // The buffer is stale if we're a different size
        return (getMeasuredWidth() != buffer.getWidth()) || (getMeasuredHeight() != buffer.getHeight());
    }

    /**
     * The background fades in over ticks 0 to 6 while the rings grow and brighten over ticks 1 to
     * 7.
     */
    public void fadeIn() {
        animations.add(new HaloPair(new HaloPhase(true, 1, 7), new HaloPhase(true, 0, 6)));
        invalidate();
    }

    /**
     * The rings fade over ticks 1 to 7 while the background lingers, fading only from tick 4 to
     * 15.
     */
    public void fadeOut() {
        animations.add(new HaloPair(new HaloPhase(false, 1, 7), new HaloPhase(false, 4, 15)));
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Before the first layout there is no buffer, so the view is filled with the solid
        // background colour.
        if (buffer == null) {
            canvas.drawColor(backgroundColor);
        } else {
            // Drawing the halo updates the buffer state
            drawHalo();
            canvas.drawBitmap(buffer, 0, 0, bitmapPaint);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuild the buffer if it is missing or the measured size changed
        refreshBuffer();
    }
}
