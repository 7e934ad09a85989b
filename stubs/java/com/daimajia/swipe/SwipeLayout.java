// Stand-in for the AndroidSwipeLayout library's SwipeLayout (com.daimajia.swipe): a FrameLayout whose
// last child is the surface and whose other children are the bottom views under it. open() slides
// the surface aside (right for a bottom view laid on the left, else left) so the bottom views show,
// close() slides it back; a horizontal fling that reaches the layout does the same, and a double
// tap goes to the DoubleClickListener.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {
    public interface DoubleClickListener {
        void onDoubleClick(SwipeLayout layout, boolean surface);
    }

    /**
     * Stand-in only: told when the layout opens (BaseSwipeAdapter uses it for Single mode).
     */
    public interface OnOpenListener {
        void onOpen(SwipeLayout layout);
    }

    private final GestureDetector gestures;
    private DoubleClickListener doubleClickListener;
    private OnOpenListener openListener;
    private boolean open;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if ((velocityX > 0) == (revealOffset() > 0)) {
                        open();
                    } else {
                        close();
                    }
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickListener != null) {
                    View surface = getSurfaceView();
                    boolean onSurface = surface != null && e.getX() < surface.getRight() + surface.getTranslationX();
                    doubleClickListener.onDoubleClick(SwipeLayout.this, onSurface);
                }
                return false;
            }
        });
    }

    public void setOnDoubleClickListener(DoubleClickListener listener) {
        doubleClickListener = listener;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    public void open() {
        View surface = getSurfaceView();
        if (surface == null || open) {
            return;
        }
        for (int i = 0; i < getChildCount() - 1; i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        surface.setTranslationX(revealOffset());
        open = true;
        if (openListener != null) {
            openListener.onOpen(this);
        }
    }

    public void close() {
        View surface = getSurfaceView();
        if (surface == null || !open) {
            return;
        }
        surface.setTranslationX(0);
        for (int i = 0; i < getChildCount() - 1; i++) {
            getChildAt(i).setVisibility(INVISIBLE);
        }
        open = false;
    }

    /**
     * How far the surface moves to uncover the bottom views: positive when they lie on the left.
     */
    private int revealOffset() {
        int left = 0;
        int right = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View bottom = getChildAt(i);
            if (bottom.getLeft() + bottom.getRight() < getWidth()) {
                left = Math.max(left, bottom.getRight());
            } else {
                right = Math.max(right, getWidth() - bottom.getLeft());
            }
        }
        return left > 0 ? left : -right;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount() - 1; i++) {
            getChildAt(i).setVisibility(INVISIBLE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestures.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
