/*
 * Draws a white arc with an 8-pixel stroke, clockwise from the top, covering progress times 3.6
 * degrees. The text view then draws its text over the arc. setProgress clamps the value and
 * invalidates the view so the arc is redrawn.
 */
package com.evbevo.reportforplus.commons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that also keeps a progress from 0 to 100 and draws it as an arc behind its text.
 */
public class ProgressAnimText extends AppCompatTextView {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int progress;

    public ProgressAnimText(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8f);
        arcPaint.setColor(0xFFFFFFFF);
    }

    public void setProgress(int progress) {
        // Clamped so the sweep stays within 0 to 360 degrees. Example: 50 gives 180 degrees, and
        // 150 is stored as 100.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = arcPaint.getStrokeWidth();
        // Inset by the stroke width so the stroke stays inside the view's bounds.
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(arcBounds, -90f, progress * 3.6f, false, arcPaint);
        super.onDraw(canvas);
    }
}
