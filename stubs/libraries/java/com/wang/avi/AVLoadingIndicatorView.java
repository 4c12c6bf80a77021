// Stand-in for the AVLoadingIndicatorView library (com.wang.avi): its loading indicator view.
// Written for this app; it provides only what the app calls.
package com.wang.avi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning arc. smoothToShow() makes the view visible and fades it in; smoothToHide() hides it
 * at once. While it is shown, each draw schedules the next frame, so the arc keeps turning; a
 * hidden or detached view is not drawn, which stops the animation.
 */
public class AVLoadingIndicatorView extends View {

    private static final int DEFAULT_SIZE_DP = 48;
    private static final long TURN_MILLIS = 1000;
    private static final long FADE_MILLIS = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(themeAccentColor(context));
    }

    /** Makes the indicator visible, fading it in. */
    public void smoothToShow() {
        animate().cancel();
        if (getVisibility() != VISIBLE) {
            setAlpha(0f);
            setVisibility(VISIBLE);
        }
        animate().alpha(1f).setDuration(FADE_MILLIS);
    }

    /** Hides the indicator; the view is gone as soon as this returns. */
    public void smoothToHide() {
        animate().cancel();
        setVisibility(GONE);
        setAlpha(1f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        float stroke = size / 10f;
        paint.setStrokeWidth(stroke);
        float left = getPaddingLeft() + (width - size) / 2f + stroke / 2f;
        float top = getPaddingTop() + (height - size) / 2f + stroke / 2f;
        arcBounds.set(left, top, left + size - stroke, top + size - stroke);

        float angle = 360f * (SystemClock.uptimeMillis() % TURN_MILLIS) / TURN_MILLIS;
        canvas.drawArc(arcBounds, angle, 270f, false, paint);

        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }

    private static int themeAccentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorAccent});
        try {
            return a.getColor(0, Color.GRAY);
        } finally {
            a.recycle();
        }
    }
}
