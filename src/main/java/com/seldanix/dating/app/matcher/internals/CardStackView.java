package com.seldanix.dating.app.matcher.internals;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

/**
 * Shows an ArrayAdapter's cards as a stack, the first card not yet swiped on top and the next one
 * under it. Redraws when the adapter's data changes.
 */
public class CardStackView extends FrameLayout {
    private static final int VISIBLE_CARDS = 2;
    private ArrayAdapter<?> adapter;
    private int top;

    public CardStackView(Context context) {
        super(context);
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        this.adapter = adapter;
        top = 0;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraw();
            }
        });
        redraw();
    }

    /**
     * Moves the top card off towards point, tilted to the side it goes, then shows the next card
     * on top.
     */
    public void swipe(Point point, SwipeDirection direction) {
        if (getChildCount() == 0) {
            return;
        }
        getChildAt(getChildCount() - 1).animate()
                .translationX(point.x)
                .translationY(point.y)
                .rotation(direction == SwipeDirection.Right ? 30 : -30)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        top++;
                        redraw();
                    }
                });
    }

    private void redraw() {
        removeAllViews();
        for (int position = Math.min(adapter.getCount(), top + VISIBLE_CARDS) - 1; position >= top; position--) {
            View card = adapter.getView(position, null, this);
            addView(card);
        }
    }
}
