package br.com.melrera.minhasnotas.ui.layout;

import android.view.View;
import android.widget.AbsListView;

/**
 * Tells its callback to hide the floating action button while a list is scrolled down and to show
 * it again when the list is scrolled up. Only scrolling by the user counts: layout passes (a new
 * adapter, a data change) also call onScroll, but while the list is idle.
 */
public class FabScrollListener implements AbsListView.OnScrollListener {
    /** Pixels the first row must move before the direction counts, as in ScrollDirectionListener. */
    private static final int THRESHOLD = 20;

    private FabScrollCallback callback;
    private int scrollState = SCROLL_STATE_IDLE;
    private int lastFirstVisible;
    private int lastTop;
    /** Direction last reported. The FAB starts shown, as after scrolling up. */
    private boolean scrollingUp = true;

    public interface FabScrollCallback {
        void showFab();

        void hideFab();

        /**
         * Called when the scroll direction changes, before showFab or hideFab. keepControls is
         * true when the list is scrolled up.
         */
        void onScrollDirection(boolean keepControls);
    }

    public void setCallback(FabScrollCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        int top = first == null ? 0 : first.getTop();

        if (scrollState == SCROLL_STATE_IDLE) {
            lastFirstVisible = firstVisibleItem;
            lastTop = top;
            return;
        }

        boolean up;
        if (firstVisibleItem != lastFirstVisible) {
            up = firstVisibleItem < lastFirstVisible;
        } else if (Math.abs(top - lastTop) > THRESHOLD) {
            // Within the same first row, the row moving down means the list scrolls up.
            up = top > lastTop;
        } else {
            return;
        }
        lastFirstVisible = firstVisibleItem;
        lastTop = top;

        if (up != scrollingUp) {
            scrollingUp = up;
            if (callback != null) {
                callback.onScrollDirection(up);
                if (up) {
                    callback.showFab();
                } else {
                    callback.hideFab();
                }
            }
        }
    }
}
