/*
 * Draws its image clipped to the shape of a mask drawable, by default msg_mask_image and
 * replaceable through setDrawable. onSizeChanged records the view bounds; onDraw draws the mask
 * into an offscreen layer and then draws the image in a second layer combined with SRC_ATOP, so
 * image pixels remain only where the mask is opaque.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

public class RoundImageView extends AppCompatImageView {
	private Paint maskedPaint = new Paint();
	private Paint copyPaint;
	private Drawable maskDrawable;
	private Rect bounds;
	private RectF boundsF;

	public RoundImageView(Context context) {
		this(context, null);
	}
	
	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		
		copyPaint = new Paint();
		
		setDrawable(R.drawable.msg_mask_image);
	}
	
	public void setDrawable(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            maskDrawable = getResources().getDrawable(id);
        } else {
            maskDrawable = ResourcesCompat.getDrawable(getResources(), id, null);
        }
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		bounds = new Rect(0, 0, w, h);
		boundsF = new RectF(bounds);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int saveCount = canvas.saveLayer(boundsF, copyPaint, Canvas.ALL_SAVE_FLAG);
		maskDrawable.setBounds(bounds);
		maskDrawable.draw(canvas);
		// Flags 0 layer whose paint applies SRC_ATOP when it is merged onto the mask layer below.
		canvas.saveLayer(boundsF, maskedPaint, 0);
		
		super.onDraw(canvas);
		// Restoring to the first save count pops both layers: the image merges onto the mask, then
		// the result onto the canvas.
		canvas.restoreToCount(saveCount);
	}
}
