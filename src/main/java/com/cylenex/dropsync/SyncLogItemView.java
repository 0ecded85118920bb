/*
 * Draws a rounded-rectangle background behind a TableLayout's children. The fill comes from a
 * Paint that starts as a plain anti-aliased paint and can be replaced through setBackgroundColor
 * or setInnerPaint. dispatchDraw paints that rectangle first and then lets the layout draw its
 * children over it.
 */
package com.cylenex.dropsync;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TableLayout;

public class SyncLogItemView extends TableLayout {

    private Paint paint;

    public SyncLogItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(attrs);
    }

    private void initPaint(AttributeSet attrs){
        // the background is drawn as a rounded rectangle in dispatchDraw
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    /**
     * Replaces the fill paint as given, so the next draw uses it directly.
     */
    public void setInnerPaint(Paint paint){
        this.paint = paint;
    }

    /**
     * Does not call super, so the color goes only to the rounded rectangle drawn in dispatchDraw
     * and not to the view's standard background.
     */
    @Override
    public void setBackgroundColor(int color) {
        this.paint = new Paint();
        this.paint.setColor(color);
        this.paint.setAntiAlias(true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Uses the measured size with a 5-pixel corner radius, and must run before
        // super.dispatchDraw so the children are drawn on top.
        canvas.drawRoundRect(
                new RectF(0,
                        0,
                        this.getMeasuredWidth(),
                        this.getMeasuredHeight()),
                5,
                5,
                this.paint);
        super.dispatchDraw(canvas);
    }
}
