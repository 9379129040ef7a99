/*
 * A horizontal scroller that snaps the items of its single LinearLayout child to fixed-width slots
 * and turns them into a looping carousel by moving children with setX. A fling moves one item. A
 * release without a fling snaps to the nearest item 50 ms later. After each move, a delayed step
 * computes the new item number, and setScroll rearranges the children around defaultCurrentIndex
 * and scrolls back to it. setChildLayout, or the first window focus change, must run before
 * touches are handled, because it sets the child layout and the gesture detector.
 */
package com.rennedor.livingd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class SwipeViewForContentsMenu extends HorizontalScrollView {

    /**
     * currentIndex and currentItem start at defaultCurrentIndex, 4, and setScroll resets
     * currentIndex to it.
     */
    int currentIndex = 4;
    /**
     * While this is null, onTouchEvent skips gesture handling, and only the release snap and
     * normal scrolling apply.
     */
    GestureDetector gestureDetector = null;
    /**
     * Holds the last scroll x that moveNextItem requested. The delayed step compares it with each
     * slot position.
     */
    int targetPosition = 0;
    int currentItem = 4;
    public int defaultCurrentIndex = 4;

    private LinearLayout linearLayout;
    private int scrollX;
    private boolean touchEvent;
    private WindowManager windowManager;
    private Display display;

    public SwipeViewForContentsMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SwipeViewForContentsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeViewForContentsMenu(Context context) {
        super(context);
    }

    public int getMargin() {
        return 6;
    }

    /**
     * 1アイテムの幅（画面幅にマージンを加えた3分の1）
     */
    public int getItemWidth() {
        if (windowManager == null) {
            windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        }
        if (display == null) {
            display = windowManager.getDefaultDisplay();
        }
        // With a 1080 px display, (1080 + 6) / 3 gives an item width of 362.
        return ((display.getWidth() + getMargin()) / 3);
    }

    public int getTargetPosition(int currentIndex) {
        return getItemWidth() * currentIndex;
    }

    public void setChildLayout(LinearLayout childLayout) {
        this.linearLayout = childLayout;
        // A null argument selects the scroller's first child.
        if (childLayout == null) {
            this.linearLayout = (LinearLayout) getChildAt(0);
        }
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Attaches the child lazily when setChildLayout was never called, so the detector exists
        // before later touches.
        if (linearLayout == null) {
            setChildLayout(null);
        }
    }

    // タッチイベント
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events that the detector handles, such as a fling or a single tap, skip both the release
        // snap and the superclass scrolling.
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A touch that ends without a fling sets this flag while its snap runs. Flings move
                // items only while it is false, and only setScroll clears it.
                touchEvent = true;
                // The snap runs 50 ms later, using whatever scroll position exists at that time.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setDisplayPosition();
                    }
                }, 50);
        }
        return super.onTouchEvent(event);
    }

    // スワイプ処理イベント
    private final GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            // タップを処理済みとして扱う
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!touchEvent) {
                // Negative x velocity, with the finger moving left, goes to the next item, and
                // positive goes to the previous one.
                if (velocityX < 0) {
                    moveNextItem(1);
                    return true;
                } else if (velocityX > 0) {
                    moveNextItem(-1);
                    return true;
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    };


     /**
      * Finds the item span that contains scrollX and picks the nearer edge, with ties going right.
      * With width 362 and scrollX 900, span 724..1086 gives distances 186 and 176, so pos is 2.
      */
     private void setDisplayPosition() {
        scrollX = getScrollX();
        int pos = 0;
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
             if (scrollX >= (getItemWidth() * i) && scrollX < (getItemWidth() * (i+1))) {
               int target = (getItemWidth() * (i+1));
               int targetVal = target - scrollX;
               int currentVal = scrollX - (getItemWidth() * i);

                if (targetVal <= currentVal) {
                    pos = i+1;
                }
                if(targetVal > currentVal){
                    pos = i;
                }
            }
        }
        // The delta makes currentIndex equal pos + 1, which moveNextItem scrolls to
        // (pos)*itemWidth.
        moveNextItem(pos - currentIndex + 1);
    }

    public void moveNextItem(int delta) {
        currentIndex += delta;
        // currentIndex is clamped to the range 0 through child count minus 1.
        if (currentIndex < 0) currentIndex = 0;
        if (currentIndex >= linearLayout.getChildCount()) {
            currentIndex = linearLayout.getChildCount() - 1;
        }

        int newTargetPosition;
        // The scroll leaves one item to the left, so the item at currentIndex sits in the middle
        // of the three visible. Indexes 0 and 1 both map to x 0.
        if (currentIndex == 0) {
            newTargetPosition = 0;
        } else {
            newTargetPosition = (currentIndex - 1) * getItemWidth();
        }

        targetPosition = newTargetPosition;
        smoothScrollTo(newTargetPosition, 0);
        // After 50 ms, if the target matches a child slot, the visible item number is wrapped into
        // 1 through child count and passed to setScroll.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                for(int i = 0; i < linearLayout.getChildCount(); i++) {
                    if(targetPosition == getTargetPosition(i)) {
                        // For example, with defaultCurrentIndex 4 and currentItem 4, a fling to
                        // index 5 targets slot 4, so i is 4 and the new item is 5. With 6
                        // children, item 7 wraps to 1.
                        int newCurrentItem = currentItem + ((i + 1) - defaultCurrentIndex);

                        if (newCurrentItem > linearLayout.getChildCount()) {
                            setScroll(newCurrentItem - linearLayout.getChildCount());
                        } else if (newCurrentItem <= 0) {
                            setScroll(newCurrentItem + linearLayout.getChildCount());
                        } else {
                            setScroll(newCurrentItem);
                        }
                    }
                }
            }
        }, 50);
    }

    public void setScroll(int current) {
         for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View view = linearLayout.getChildAt(i);
            // Each child is placed relative to current, wrapping into the range 0 through count
            // minus 1. With 6 children, default 4 and current 5, child 0 goes to slot 5 and child
            // 5 goes to slot 4.
            final int scrollItemPosition = (i + defaultCurrentIndex) - current;
            int slot;
            if (scrollItemPosition >= linearLayout.getChildCount()) {
                slot = scrollItemPosition - linearLayout.getChildCount();
                view.setX(getTargetPosition(slot));
            } else if (scrollItemPosition < 0) {
                slot = scrollItemPosition + linearLayout.getChildCount();
                view.setX(getTargetPosition(slot));
            } else {
                view.setX(getTargetPosition(scrollItemPosition));
            }
        }

         currentItem = current;
         currentIndex = defaultCurrentIndex;
         // The scroll returns to the default position, so after the children move the same item
         // still appears in the middle.
         smoothScrollTo(getTargetPosition(currentIndex - 1), 0);
         // Clearing the flag lets flings move items again.
         touchEvent = false;
    }
}
