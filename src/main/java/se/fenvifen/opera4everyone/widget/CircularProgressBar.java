/*
 * Draws a progress ring whose size follows the view's shorter side, with the percentage as text in
 * its centre. The colour, text colour, arc-end and progress setters only change paint state or the
 * stored value and call invalidate. Each onDraw then recomputes the stroke width, bounds and text
 * size from the current width and height, so nothing needs to be set after layout.
 */
package se.fenvifen.opera4everyone.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a progress from 0 to 100 as an arc on a ring, with the percentage as text in the middle.
 */
public class CircularProgressBar extends View {

    /**
     * The background ring takes the progress colour at this fixed alpha, so it shows as a faint
     * track under the arc.
     */
    private static final int RING_ALPHA = 0x40;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int progress;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        ringPaint.setColor(color);
        // The alpha is set after setColor because setColor also replaces the paint's alpha with
        // the colour's own.
        ringPaint.setAlpha(RING_ALPHA);
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /** Round arc ends when true, square ends when false. */
    public void useRoundedCorners(boolean roundedCorners) {
        progressPaint.setStrokeCap(roundedCorners ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        invalidate();
    }

    /** @param progress in percent, 0 to 100 */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The ring fits the largest centred square. For a 200 by 100 view, size is 100 and stroke
        // is 10, so the left edge is (200 - 100) / 2 + 5 = 55 and the top edge is 5.
        final float size = Math.min(getWidth(), getHeight());
        final float stroke = size / 10;
        final float left = (getWidth() - size) / 2 + stroke / 2;
        final float top = (getHeight() - size) / 2 + stroke / 2;
        // The bounds are inset by half the stroke on each side, so the stroke's outer edge meets
        // the square. In the example above the bounds run from (55, 5) to (145, 95).
        arcBounds.set(left, top, left + size - stroke, top + size - stroke);
        ringPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 4);

        canvas.drawOval(arcBounds, ringPaint);
        // The arc starts at -90 degrees, which is twelve o'clock. Dividing by 100f keeps the
        // fraction: progress 33 sweeps 118.8 degrees, and 25 sweeps 90 degrees.
        canvas.drawArc(arcBounds, -90, 360 * progress / 100f, false, progressPaint);
        // Ascent is negative and descent is positive, so subtracting their mean from the centre
        // puts the glyphs' middle on the ring's centre.
        final float textBaseline = arcBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progress + "%", arcBounds.centerX(), textBaseline, textPaint);
    }
}
