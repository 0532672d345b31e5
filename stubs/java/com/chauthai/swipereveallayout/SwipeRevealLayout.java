/*
 * Stand-in for SwipeRevealLayout (com.chauthai.swipereveallayout), which no registry serves.
 * The first child lies under the last one, at its end; dragging the last child towards the start
 * slides it aside to reveal the first, and dragging it back, or close, covers it again.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    interface OnOpenListener {
        void onOpened(SwipeRevealLayout layout);

        void onClosed(SwipeRevealLayout layout);
    }

    private final int touchSlop;
    private OnOpenListener listener;
    private float downX;
    private float startOffset;
    private boolean dragging;
    private boolean opened;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setOnOpenListener(OnOpenListener listener) {
        this.listener = listener;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * This stub jumps straight to the open position with no animation; the library's open takes an
     * animation flag and can slide the view there.
     */
    public void open() {
        opened = true;
        mainView().setTranslationX(-getChildAt(0).getWidth());
        if (listener != null) listener.onOpened(this);
    }

    public void close() {
        opened = false;
        mainView().setTranslationX(0);
        if (listener != null) listener.onClosed(this);
    }

    private View mainView() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        drag(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        drag(event);
        return true;
    }

    private void drag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startOffset = mainView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    float range = getChildAt(0).getWidth();
                    mainView().setTranslationX(Math.max(-range, Math.min(0, startOffset + dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (-mainView().getTranslationX() > getChildAt(0).getWidth() / 2f) {
                        open();
                    } else {
                        close();
                    }
                }
                dragging = false;
                break;
        }
    }
}
