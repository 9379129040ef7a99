/*
 * Draws a small speech-balloon tail, filled with one of two message colors and mirrored for the
 * left or right side. The direction set from outside picks both the color and the path that onDraw
 * builds. All sizes are density-independent pixels converted for the current screen.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

public class BalloonView extends View {

    public BalloonView(Context context) {
        super(context);
    }

    public BalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public enum BalloonDirection {
        Left, Right
    }

    /**
     * Defaults to Left; a change takes effect at the next draw.
     */
    private BalloonDirection direction = BalloonDirection.Left;
    /**
     * Set in onDraw before the draw helpers read it, so that order must stay.
     */
    private int colorId = 0;

    public void setBalloonDirection(BalloonDirection direction) {
        this.direction = direction;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (direction == BalloonDirection.Left) {
            colorId = R.color.msg_message_other;
            drawLeft(canvas);
        } else {
            colorId = R.color.msg_message_self;
            drawRight(canvas);
        }
    }

    private void drawLeft(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paint.setColor(getResources().getColor(colorId));
        } else {
            paint.setColor(ResourcesCompat.getColor(getResources(), colorId, null));
        }

        // At density 2 these give tail 36px, tipW 40px, arc 20px and h 72px.
        float tail = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        float tipW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        float arc = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        float h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());

        // tail tip at the bottom-left corner
        Path path = new Path();
        // The outline curves from the tip (0, h) up to (tail, h - tipW), runs left to (arc, h -
        // tipW), then curves back down to the tip. The top edge therefore spans from 10dp to 18dp
        // and sits 16dp below the view's top.
        path.moveTo(0, h);
        path.cubicTo(0, h, 0 + tail, h, 0 + tail, h - tipW);
        path.lineTo(0 + arc, h - tipW);
        path.cubicTo(0 + arc, h - tipW, 0 + arc, h, 0, h);
        path.close();

        canvas.drawPath(path, paint);
    }

    private void drawRight(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paint.setColor(getResources().getColor(colorId));
        } else {
            paint.setColor(ResourcesCompat.getColor(getResources(), colorId, null));
        }

        float tail = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        float tipW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        float arc = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        float h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());

        // tail tip at the bottom-right corner
        Path path = new Path();
        // Mirror image of drawLeft within the tail width: the tip is at (tail, h) and the top edge
        // runs from x = 0 to tail - arc = 8dp.
        path.moveTo(0 + tail, h);
        path.cubicTo(0 + tail, h, 0, h, 0, h - tipW);
        path.lineTo(0 + tail - arc, h - tipW);
        path.cubicTo(0 + tail - arc, h - tipW, 0 + tail - arc, h, 0 + tail, h);
        path.close();

        canvas.drawPath(path, paint);
    }
}
