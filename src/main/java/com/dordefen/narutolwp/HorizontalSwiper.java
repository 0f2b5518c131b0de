/*
 * Turns a row of children into pages the size of the view. onMeasure gives every child exactly the
 * swiper's size, and onLayout puts child i at x = i × width. The page on view is chosen only by
 * the scroll offset. During a drag, touch moves change the scroll directly. On release, the drag
 * distance and the fling velocity pick a target page. setCurrentScreen is the one place that
 * settles on a page, either jumping or starting a Scroller animation that computeScroll then steps
 * frame by frame.
 */
package com.dordefen.narutolwp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, each the swiper's own size, and shows one of them at a time. A
 * finger dragged left or right moves to the next or previous screen when dragged past half a
 * screen or flung, and back to the current one otherwise.
 */
public class HorizontalSwiper extends ViewGroup {
    /** Pixels per second above which a drag counts as a fling. */
    private static final int SNAP_VELOCITY = 600;

    /**
     * Drives the animated settle; its position only reaches the view when computeScroll applies
     * it.
     */
    private Scroller mScroller;
    /**
     * Non-null only from the first event of a gesture until its up or cancel, where it is recycled
     * and cleared.
     */
    private VelocityTracker mVelocityTracker;
    private int mCurrentScreen = 0;
    /**
     * X of the previous event, so each move scrolls by the distance since the last event, not
     * since the down.
     */
    private float mLastMotionX;

    public HorizontalSwiper(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    /**
     * Moves to a screen, kept within the children, scrolling there when smooth is true and
     * jumping there at once otherwise.
     */
    public void setCurrentScreen(int screen, boolean smooth) {
        // Clamps into 0..childCount-1. With no children this is max(0, -1) = 0, and with five
        // children a request for 7 becomes 4.
        mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        int targetX = mCurrentScreen * getWidth();

        // Stops any settle in flight so it cannot keep scrolling after the jump or over the new
        // target.
        mScroller.forceFinished(true);
        if (smooth) {
            // Scrolls by the remaining distance: from 150 to screen 2 at width 200 it starts at
            // 150 with dx 250. The invalidate leads to computeScroll stepping the animation.
            mScroller.startScroll(getScrollX(), 0, targetX - getScrollX(), 0);
            invalidate();
        }
        else {
            scrollTo(targetX, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i spans i·width to (i+1)·width, so a scroll x of screen × width shows exactly
            // that child.
            child.layout(i * width, 0, (i + 1) * width, b - t);
        }

        // A new size puts the current screen back in view at once.
        if (changed) {
            setCurrentScreen(mCurrentScreen, false);
        }
    }

    @Override
    public void computeScroll() {
        // True while the animation runs; each frame applies the position and asks for another draw
        // until the animation ends.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch halts a running settle, so the finger takes the page from where it
                // currently stands.
                mScroller.forceFinished(true);
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
                // A finger moving left (x shrinking) raises the scroll and reveals the next child.
                // The result is held between the first and the last child's positions.
                int scrollX = getScrollX() + (int) (mLastMotionX - x);
                scrollTo(Math.max(0, Math.min(scrollX, maxScroll)), 0);
                mLastMotionX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Units of 1000 give pixels per second, matching SNAP_VELOCITY; a negative value
                // means the finger moved left.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                mVelocityTracker.recycle();
                mVelocityTracker = null;

                // How far the current screen was dragged; positive when dragged towards the next.
                int dragged = getScrollX() - mCurrentScreen * getWidth();
                // A cancelled drag goes back to the current screen.
                boolean up = event.getActionMasked() == MotionEvent.ACTION_UP;
                int screen = mCurrentScreen;
                // Example at width 200 on screen 1: a scroll of 320 gives dragged 120 > 100, so it
                // moves to screen 2 at any speed. A drag of 40 moves on only if flung left faster
                // than 600 px/s.
                if (up && dragged > 0 && (dragged > getWidth() / 2 || velocity < -SNAP_VELOCITY)) {
                    screen++;
                }
                else if (up && dragged < 0 && (-dragged > getWidth() / 2 || velocity > SNAP_VELOCITY)) {
                    screen--;
                }
                // The new screen is not range-checked here; setCurrentScreen clamps it to the
                // children.
                setCurrentScreen(screen, true);
                break;
        }
        // Consumes every event, so the up or cancel that ends the gesture always arrives here.
        return true;
    }
}
