/*
 * Turns RecyclerView scroll deltas into hide and show events, calling onScrollDown once after more
 * than 20 pixels downward while shown and onScrollUp once after more than 20 upward while hidden.
 */
package br.com.melrera.minhasnotas.ui.scroll;

import android.support.v7.widget.RecyclerView;

public abstract class ScrollDirectionListener extends RecyclerView.OnScrollListener {
    private boolean shown = true;
    /**
     * Pixels scrolled against the current state since the last switch; reset on each switch and
     * never reduced by scrolling the other way.
     */
    private int scrollDistance = 0;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // The threshold is checked before this event's dy is added, so it fires one event late:
        // while shown, dy 15 then 10 reaches 25, and the third event calls onScrollDown.
        if (scrollDistance > 20 && shown) {
            onScrollDown();
            shown = false;
            scrollDistance = 0;
        } else if (scrollDistance < -20 && !shown) {
            onScrollUp();
            shown = true;
            scrollDistance = 0;
        }

        // Only scrolling that goes against the current state counts
        if ((shown && dy > 0) || (!shown && dy < 0)) {
            scrollDistance += dy;
        }
    }

    public abstract void onScrollDown();
    public abstract void onScrollUp();
}
