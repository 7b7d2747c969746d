// Stand-in for Shuffle (the library is not served here): a stack of cards fed by an adapter. The
// first card leaves to a side by swipeLeft/swipeRight or by a finger drag past its limit; the
// adapter position moves past it before the listeners hear of its exit.
package com.meetic.shuffle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meetic.dragueur.Direction;
import com.meetic.dragueur.DraggableView;

import java.util.ArrayList;
import java.util.List;

public class Shuffle extends FrameLayout {
    private static final int CARDS_ON_SCREEN = 3;

    public interface Listener {
        // A new card is first, at this adapter position
        void onViewChanged(int position);

        void onScrollStarted();

        void onScrollFinished();

        // The card left; the adapter position is already past it
        void onViewExited(DraggableView draggableView, Direction direction);

        // The first card is dragged by these shares of its width and height
        void onViewScrolled(DraggableView draggableView, float percentX, float percentY);
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private Shuffle shuffle;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH viewHolder, int position);

        public abstract int getItemCount();

        // New data restarts the stack at its first card
        public void notifyDataSetChanged() {
            if (shuffle != null) {
                shuffle.restart();
            }
        }
    }

    public static class ShuffleSettings {
        private final float differenceTranslationY;

        ShuffleSettings(float differenceTranslationY) {
            this.differenceTranslationY = differenceTranslationY;
        }

        // Vertical offset between two stacked cards, in pixels
        public float getDifferenceTranslationY() {
            return differenceTranslationY;
        }
    }

    private final ShuffleSettings shuffleSettings;
    private final List<Listener> listeners = new ArrayList<>();
    private Adapter adapter;
    private ShuffleViewAnimator viewAnimator = new ShuffleViewAnimator();
    private int position = 0;
    private boolean exiting = false;

    private final DraggableView.DragListener dragListener = new DraggableView.DragListener() {
        @Override
        public void onDragStarted(DraggableView view) {
            for (Listener listener : listeners) listener.onScrollStarted();
        }

        @Override
        public void onDragged(DraggableView view, float percentX, float percentY) {
            for (Listener listener : listeners) listener.onViewScrolled(view, percentX, percentY);
        }

        @Override
        public void onReleasedOut(DraggableView view, Direction direction) {
            for (Listener listener : listeners) listener.onScrollFinished();
            exit(direction, 200);
        }

        @Override
        public void onReleasedBack(DraggableView view) {
            for (Listener listener : listeners) listener.onScrollFinished();
            for (Listener listener : listeners) listener.onViewScrolled(view, 0, 0);
        }
    };

    public Shuffle(Context context, AttributeSet attrs) {
        super(context, attrs);
        shuffleSettings = new ShuffleSettings(8 * context.getResources().getDisplayMetrics().density);
    }

    public void setShuffleAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.shuffle = this;
        restart();
    }

    public void setViewAnimator(ShuffleViewAnimator viewAnimator) {
        this.viewAnimator = viewAnimator;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public ShuffleSettings getShuffleSettings() {
        return shuffleSettings;
    }

    public int getCurrentAdapterPosition() {
        return position;
    }

    // The card on top, null once every card has left
    public DraggableView getFirstDraggableView() {
        return getChildCount() == 0 ? null : (DraggableView) getChildAt(getChildCount() - 1);
    }

    public void swipeLeft(int duration) {
        exit(Direction.LEFT, duration);
    }

    public void swipeRight(int duration) {
        exit(Direction.RIGHT, duration);
    }

    private void restart() {
        position = 0;
        exiting = false;
        showStack(false);
        // Posted: the first card is reported once it is on screen, so a listener added right
        // after the adapter hears of it too
        post(new Runnable() {
            @Override
            public void run() {
                reportFirstCard();
            }
        });
    }

    private void reportFirstCard() {
        if (position < adapter.getItemCount()) {
            for (Listener listener : listeners) listener.onViewChanged(position);
        }
    }

    private void exit(final Direction direction, int duration) {
        final DraggableView first = getFirstDraggableView();
        if (first == null || exiting) {
            return;
        }
        exiting = true;
        float distance = 1.5f * Math.max(getWidth(), first.getWidth() + 1);
        first.animate()
                .translationX(direction == Direction.LEFT ? -distance : distance)
                .setDuration(duration)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        exiting = false;
                        position++;
                        for (Listener listener : listeners) listener.onViewExited(first, direction);
                        showStack(viewAnimator.scalesUp(direction));
                        reportFirstCard();
                    }
                });
    }

    // Lays out the next cards from the current position, the first one on top
    private void showStack(boolean moveUp) {
        removeAllViews();
        int count = Math.min(CARDS_ON_SCREEN, adapter.getItemCount() - position);
        for (int i = count - 1; i >= 0; i--) {
            ViewHolder viewHolder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(viewHolder, position + i);
            DraggableView card = new DraggableView(getContext());
            card.addView(viewHolder.itemView);
            float translationY = i * shuffleSettings.getDifferenceTranslationY();
            if (moveUp) {
                card.setTranslationY(translationY + shuffleSettings.getDifferenceTranslationY());
                card.animate().translationY(translationY).setDuration(150);
            } else {
                card.setTranslationY(translationY);
            }
            if (i == 0) {
                card.setDragListener(dragListener);
            }
            addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
