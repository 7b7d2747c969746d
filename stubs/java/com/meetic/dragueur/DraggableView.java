// Stand-in for Dragueur's DraggableView (the library is not served here): a card that follows a
// horizontal finger drag and leaves to that side when released past its limit.
package com.meetic.dragueur;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class DraggableView extends FrameLayout {

    /**
     * Told of the drag: the offset as a share of the width (x) and height (y), its release
     * beyond the limit, and its release short of it.
     */
    public interface DragListener {
        void onDragStarted(DraggableView view);

        void onDragged(DraggableView view, float percentX, float percentY);

        void onReleasedOut(DraggableView view, Direction direction);

        void onReleasedBack(DraggableView view);
    }

    private float maxDragPercentageX = 0.5f;
    private DragListener dragListener;
    private float downX, downY;
    private boolean dragging = false;

    public DraggableView(Context context) {
        super(context);
    }

    // Share of the width a release has to pass for the card to leave
    public void setMaxDragPercentageX(float maxDragPercentageX) {
        this.maxDragPercentageX = maxDragPercentageX;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            dragging = false;
        }
        // Only a sideways move is taken from the children
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getRawX() - downX) > Math.abs(event.getRawY() - downY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragListener == null || getWidth() == 0) {
            return false;
        }
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    dragListener.onDragStarted(this);
                }
                setTranslationX(dx);
                dragListener.onDragged(this, dx / getWidth(), dy / Math.max(1, getHeight()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (Math.abs(dx) >= maxDragPercentageX * getWidth() && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    dragListener.onReleasedOut(this, dx < 0 ? Direction.LEFT : Direction.RIGHT);
                } else {
                    setTranslationX(0);
                    dragListener.onReleasedBack(this);
                }
                return true;
            default:
                return false;
        }
    }
}
