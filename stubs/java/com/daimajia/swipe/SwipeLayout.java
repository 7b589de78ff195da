// Stand-in for daimajia's AndroidSwipeLayout: that library is not served by any package registry
// here, so this small replacement covers what the app's list rows use.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row whose first child is the hidden action row and second the surface drawn over it. The
 * action row is wrap_content, placed on one side (layout_gravity end/right or start/left); dragging
 * the surface away from that side reveals it. A tap on an open surface closes it. No custom XML
 * attributes.
 */
public class SwipeLayout extends FrameLayout {
    private final int touchSlop;
    private float downX, downY, startOffset;
    private boolean dragging;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1) setOffset(0);
    }

    public void open(boolean smooth) {
        moveTo(openOffset(), smooth);
    }

    public void close(boolean smooth) {
        moveTo(0, smooth);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (getChildCount() < 2) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return startDragIfSideways(event);
            case MotionEvent.ACTION_UP:
                // a tap on the surface of an open row closes it instead of clicking the surface
                if (!isOpen() || !isOnSurface(event)) return false;
                close(true);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() < 2) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (startDragIfSideways(event)) setOffset(clamp(startOffset + event.getX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (Math.abs(surface().getTranslationX()) > actions().getWidth() / 2f) open(true);
                    else close(true);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP && isOpen()) {
                    close(true);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void down(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        startOffset = surface().getTranslationX();
        dragging = false;
    }

    private boolean startDragIfSideways(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        if (!dragging && dx > touchSlop && dx > Math.abs(event.getY() - downY)) {
            dragging = true;
            surface().animate().cancel();
            actions().setVisibility(VISIBLE);
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    private boolean isOpen() {
        return surface().getTranslationX() != 0;
    }

    private boolean isOnSurface(MotionEvent event) {
        View surface = surface();
        float x = event.getX() - surface.getTranslationX();
        return x >= surface.getLeft() && x < surface.getRight();
    }

    /**
     * The surface moves away from the side the action row sits on, by the row's width.
     */
    private float openOffset() {
        View actions = actions();
        boolean onRight = actions.getLeft() + actions.getRight() > getWidth();
        return onRight ? -actions.getWidth() : actions.getWidth();
    }

    private float clamp(float offset) {
        float open = openOffset();
        return open < 0 ? Math.max(open, Math.min(0, offset)) : Math.min(open, Math.max(0, offset));
    }

    private void moveTo(final float offset, boolean smooth) {
        if (getChildCount() < 2) return;
        surface().animate().cancel();
        if (!smooth || surface().getTranslationX() == offset) {
            setOffset(offset);
            return;
        }
        actions().setVisibility(VISIBLE);
        surface().animate().translationX(offset).setDuration(200).withEndAction(() -> setOffset(offset));
    }

    private void setOffset(float offset) {
        surface().setTranslationX(offset);
        actions().setVisibility(offset == 0 ? INVISIBLE : VISIBLE);
    }

    private View actions() {
        return getChildAt(0);
    }

    private View surface() {
        return getChildAt(1);
    }
}
