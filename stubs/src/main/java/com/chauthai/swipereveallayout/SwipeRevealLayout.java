/*
 * Stand-in for chauthai's SwipeRevealLayout (com.chauthai.swipereveallayout), which no registry here
 * serves. It holds two children: the first (the row's actions) lies at the left edge under the second
 * (the row). Dragging the row to the right by more than half the actions' width opens it (the row
 * stays moved aside, showing the actions); dragging it back, or close(), closes it. A locked layout
 * doesn't drag. Only what the app uses is here.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeRevealLayout extends ViewGroup {
    interface StateListener {
        void onStateChanged(SwipeRevealLayout layout, boolean open);
    }

    private final int touchSlop;
    private boolean open;
    private boolean lockDrag;
    private float downX;
    private boolean dragging;
    StateListener stateListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The animation flag is ignored here, so the row snaps shut at the next layout pass; the
     * library's close(true) slides the row back with an animation instead.
     */
    public void close(boolean animation) {
        setOpen(false);
    }

    public void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    void setOpen(boolean opened) {
        if (open != opened) {
            open = opened;
            requestLayout();
            if (stateListener != null) {
                stateListener.onStateChanged(this, opened);
            }
        }
    }

    private View actions() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View row() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            width = Math.max(width, child.getMeasuredWidth());
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        View actions = actions();
        if (actions != null && actions.getMeasuredHeight() != getMeasuredHeight()) {
            // the actions are as tall as the row they lie under
            actions.measure(MeasureSpec.makeMeasureSpec(actions.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View actions = actions();
        int offset = 0;
        if (actions != null) {
            actions.layout(0, 0, actions.getMeasuredWidth(), actions.getMeasuredHeight());
            offset = open ? actions.getMeasuredWidth() : 0;
        }
        View row = row();
        if (row != null) {
            row.layout(offset, 0, offset + row.getMeasuredWidth(), row.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (lockDrag || actions() == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lockDrag || actions() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return true;
            // Moves are only consumed in this stub: the row stays where it is while the finger
            // drags and only jumps open or shut on ACTION_UP, whereas the library's layout moves
            // the row along with the finger during the drag.
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                float half = actions().getMeasuredWidth() / 2f;
                if (!open && dx > half) {
                    setOpen(true);
                } else if (open && -dx > half) {
                    setOpen(false);
                }
                dragging = false;
                return true;
            default:
                dragging = false;
                return true;
        }
    }
}
