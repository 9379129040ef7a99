package com.rennedor.livingd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Picture slider: a HorizontalScrollView whose single LinearLayout child holds one full-width
 * picture per page. It snaps to a page after a swipe and does not loop.
 */
public class SwipeViewForPicture extends HorizontalScrollView {

    /** 0-based index of the page shown. */
    int currentIndex = 0;
    GestureDetector gestureDetector = null;

    public SwipeViewForPicture(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    public SwipeViewForPicture(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    public SwipeViewForPicture(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    /**
     * 1ページの幅（このビューの幅。レイアウト前は画面幅）
     */
    public int getItemWidth() {
        int width = getWidth();
        return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The pictures in the inner LinearLayout (linearLayoutForPicture).
     */
    public int getItemCount() {
        if (getChildCount() == 0) {
            return 0;
        }
        return ((LinearLayout) getChildAt(0)).getChildCount();
    }

    // タッチイベント
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scroll view handles the drag first, so the page move below replaces its own fling.
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        // 指を離したとき、フリングでなければ最も近いページに合わせる
        if (!gestureDetector.onTouchEvent(event)
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            int nearest = Math.round((float) getScrollX() / getItemWidth());
            moveNextItem(nearest - currentIndex);
        }
        return handled;
    }

    // スワイプ処理イベント（フリングの向きに1ページ送る）
    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (velocityX < 0) {
                moveNextItem(1);
                return true;
            } else if (velocityX > 0) {
                moveNextItem(-1);
                return true;
            }
            return false;
        }
    };

    /**
     * Moves by delta pages, clamped to the first and last picture (no looping), so
     * moveNextItem(-getCurrentIndex()) returns to the first one.
     */
    public void moveNextItem(int delta) {
        currentIndex += delta;
        if (currentIndex > getItemCount() - 1) currentIndex = getItemCount() - 1;
        if (currentIndex < 0) currentIndex = 0;

        smoothScrollTo(currentIndex * getItemWidth(), 0);
        // インジケーターはレイアウト時に更新されるので、レイアウトを要求する
        requestLayout();
    }
}
