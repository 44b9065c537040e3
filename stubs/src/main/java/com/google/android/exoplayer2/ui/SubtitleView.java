/*
 * Stand-in for ExoPlayer 2's ui.SubtitleView (not served by any registry): draws the current cues'
 * text at the bottom of the view, under the renamed methods the app calls.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.google.android.exoplayer2.i.b_2;

import java.util.Collections;
import java.util.List;

public class SubtitleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<b_2> cues = Collections.emptyList();

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** setCues. */
    public void a(List<b_2> cues) {
        this.cues = cues == null ? Collections.<b_2>emptyList() : cues;
        invalidate();
    }

    /** setUserDefaultStyle: white text. */
    public void b() {
        paint.setColor(Color.WHITE);
        invalidate();
    }

    /** setUserDefaultTextSize: 5.33% of the view height, at least 16sp. */
    public void a() {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float lineHeight = Math.max(paint.getTextSize(), getHeight() * 0.0533f);
        paint.setTextSize(lineHeight);
        float y = getHeight() - lineHeight * cues.size();
        for (b_2 cue : cues) {
            if (cue != null && cue.text != null) {
                canvas.drawText(cue.text.toString(), getWidth() / 2f, y, paint);
            }
            y += lineHeight;
        }
    }
}
