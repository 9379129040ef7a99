/*
 * Draws the theme's list divider under each visible RecyclerView child and reserves room for it.
 * getItemOffsets adds the divider's intrinsic height below every item, and onDraw paints the
 * drawable into that gap across the list's width inside its padding.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
	private static final int[] ATTRS = new int[]{
			android.R.attr.listDivider
	};

	private Drawable mDivider;

	public DividerItemDecoration(Context context) {
		// Reads android:listDivider from the context's theme. The TypedArray is recycled once the
		// drawable has been taken.
		final TypedArray a = context.obtainStyledAttributes(ATTRS);
		this.mDivider = a.getDrawable(0);
		a.recycle();
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		this.drawVertical(c, parent);
	}

	public void drawVertical(Canvas c, RecyclerView parent) {
		final int left = parent.getPaddingLeft();
		final int right = parent.getWidth() - parent.getPaddingRight();

		final int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			// A child ending at 200 with a bottom margin of 8 and a 2-pixel divider gives a
			// divider from 208 to 210.
			final int top = child.getBottom() + params.bottomMargin;
			final int bottom = top + mDivider.getIntrinsicHeight();
			this.mDivider.setBounds(left, top, right, bottom);
			this.mDivider.draw(c);
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(0, 0, 0, this.mDivider.getIntrinsicHeight());
	}
}
