/*
 * Draws a progress ring: a light grey full circle, a blue arc over it for the progress, and the
 * value with a percent sign centred inside. setProgress stores the value and invalidates, so the
 * next onDraw repaints from it, sizing everything from the view's current width and height.
 */
package com.pelvitix.battery.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled to the progress, 0 to 100, with the percent written in its middle.
 */
public class XCRoundProgressBar extends View {
    private static final int MAX = 100;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public XCRoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the shorter side, so a 200 by 300 px view gives a 20 px ring.
        float ringWidth = Math.min(getWidth(), getHeight()) / 10f;
        RectF oval = new RectF(ringWidth, ringWidth, getWidth() - ringWidth, getHeight() - ringWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ringWidth);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, mPaint);
        mPaint.setColor(Color.BLUE);
        // The arc starts at the top and runs clockwise, so a progress of 25 sweeps 90 degrees and
        // anything above 100 draws a full circle.
        canvas.drawArc(oval, -90, 360f * Math.min(progress, MAX) / MAX, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(ringWidth * 3);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(progress + "%", getWidth() / 2f, (getHeight() - mPaint.ascent() - mPaint.descent()) / 2f, mPaint);
    }
}
